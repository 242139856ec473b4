/*
 * Validates a watch-face package held in memory and decodes its embedded thumbnail into ARGB
 * pixels. The constructor checks the size, a fixed header marker and a CRC32 of everything after
 * byte 44. It then walks an index of 38-byte rows, each holding a 30-byte name, a 32-bit offset
 * and a 32-bit size, to find dial.json and preview_0565.bmp. The dial text is matched after
 * whitespace is stripped, and only then does decode fill preview, pw and ph from LZ4-compressed
 * RGB565 blocks. Each failed check throws IllegalArgumentException with the user-facing message.
 */
package br.fb041.mostrador;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

/** Mostrador no formato da Creek. */
public final class Face {
    static final Charset UTF8 = Charset.forName("UTF-8");

    public final byte[] data;
    public final String name;
    public int[] preview;
    public int pw, ph;

    public Face(byte[] input) {
        // Sizes from 121 bytes up to 1 MiB are accepted; the lower bound keeps the fixed header
        // reads at bytes 0 to 43 in range.
        need(input.length > 120 && input.length <= 1024 * 1024, "Tamanho de arquivo não aceito");
        need(u32(input, 30) == 0x5AA54321L, "Este arquivo não é um mostrador da Creek");
        CRC32 crc = new CRC32();
        // The checksum covers byte 44 to the end, so the header, including the stored checksum at
        // byte 40, is excluded.
        crc.update(input, 44, input.length - 44);
        need(crc.getValue() == u32(input, 40), "Arquivo corrompido");

        name = c(input, 0, 30);
        need(name.matches("BTD_[A-Za-z0-9_]{1,20}"), "Só aceito mostradores feitos neste projeto (BTD_)");
        // The count is little-endian 16-bit at byte 37 and rows start at 44, so with count 2 the
        // index spans bytes 44 to 119 and every file must start at 120 or later.
        int count = u16(input, 37);
        need(count > 0 && count < 1000 && 44 + count * 38 < input.length, "Índice inválido");
        Set<String> files = new HashSet<>();
        String dial = null;
        int previewOffset = -1, previewSize = 0;
        for (int i = 0; i < count; i++) {
            int row = 44 + i * 38;
            String fileName = c(input, row, 30);
            long offset = u32(input, row + 30), size = u32(input, row + 34);
            // files.add rejects duplicate names, and the long arithmetic keeps offset + size from
            // overflowing while each entry is checked to end inside the input.
            need(files.add(fileName) && offset >= 44 + count * 38 && size > 0 && offset + size <= input.length,
                    "Índice inválido");
            if (fileName.equals("dial.json")) dial = new String(input, (int) offset, (int) size, UTF8);
            if (fileName.equals("preview_0565.bmp")) { previewOffset = (int) offset; previewSize = (int) size; }
        }
        need(dial != null && previewOffset >= 0, "Faltam recursos no arquivo");
        // Removing whitespace lets both "name": "x" and "name":"x" match the substring checks
        // below.
        String json = dial.replaceAll("\\s", "");
        need(json.contains("\"platform\":\"ats3085e\"") && json.contains("\"resolution_ratio\":\"240x280\""),
                "Este mostrador não é para o FB041");
        need(json.contains("\"name\":\"" + name + "\""), "Nome interno diferente do arquivo");
        data = input;
        // data is assigned before decode runs, but if decode throws, the constructor still fails
        // and no Face is returned.
        decode(input, previewOffset, previewSize);
    }

    void decode(byte[] b, int offset, int size) {
        // Thumbnail header layout: a 4-byte tag at +4, width and height at +8 and +10, block width
        // and height at +12 and +14, two format bytes at +16 and +17, then an 8-byte offset and
        // size entry per block from +20.
        need(size > 28 && c(b, offset + 4, 4).equals("C4ZL") && u8(b, offset + 16) == 1 && u8(b, offset + 17) == 2,
                "Miniatura inválida");
        pw = u16(b, offset + 8);
        ph = u16(b, offset + 10);
        int blockWidth = u16(b, offset + 12), blockHeight = u16(b, offset + 14);
        need(pw > 0 && ph > 0 && pw <= 240 && ph <= 280
                && blockWidth > 0 && blockHeight > 0 && blockWidth <= 240 && blockHeight <= 280, "Miniatura inválida");
        preview = new int[pw * ph];
        int block = 0;
        for (int y = 0; y < ph; y += blockHeight)
            for (int x = 0; x < pw; x += blockWidth, block++) {
                int w = Math.min(blockWidth, pw - x), h = Math.min(blockHeight, ph - y);
                int item = block * 8;
                need(item + 28 <= size, "Miniatura inválida");
                // Block offsets are relative to offset + 4, which matches the +4 in the bound
                // check below and in the lz4 call.
                long blockOffset = u32(b, offset + 20 + item), blockSize = u32(b, offset + 24 + item);
                need(blockOffset + blockSize + 4 <= size, "Miniatura inválida");
                byte[] pixels = lz4(b, offset + 4 + (int) blockOffset, (int) blockSize, w * h * 2);
                for (int i = 0; i < w * h; i++) {
                    int c = u16(pixels, i * 2);
                    // Each little-endian RGB565 value is scaled to 8 bits per channel, so 0xFFFF
                    // becomes opaque white 0xFFFFFFFF and a red value of 31 maps to 255.
                    preview[(y + i / w) * pw + x + i % w] = 0xFF000000
                            | (((c >> 11) * 255 / 31) << 16) | ((((c >> 5) & 63) * 255 / 63) << 8)
                            | ((c & 31) * 255 / 31);
                }
            }
    }

    /**
     * Decodes one LZ4 block. The high nibble of each token is the literal length, and the low
     * nibble is the match length minus 4. A nibble of 15 means extra length bytes follow until one
     * is below 255; for example, token 0xF0 followed by 255 and 10 gives 15 + 255 + 10 = 280
     * literals.
     */
    static byte[] lz4(byte[] b, int offset, int size, int outputSize) {
        byte[] out = new byte[outputSize];
        int input = offset, output = 0, end = offset + size;
        while (input < end) {
            int token = u8(b, input++), length = token >> 4;
            if (length == 15) {
                while (true) {
                    int value = u8(b, input++);
                    length += value;
                    if (value != 255) break;
                }
            }
            need(input + length <= end && output + length <= outputSize, "Imagem inválida");
            System.arraycopy(b, input, out, output, length);
            input += length;
            output += length;
            // A block ends with literals and no offset, so reaching the end here stops before a
            // distance would be read.
            if (input >= end) break;
            int distance = u16(b, input);
            input += 2;
            int match = token & 15;
            if (match == 15) {
                while (true) {
                    int value = u8(b, input++);
                    match += value;
                    if (value != 255) break;
                }
            }
            match += 4;
            // The distance must point back into bytes already written, and the match must fit
            // within the expected output size.
            need(distance > 0 && distance <= output && output + match <= outputSize, "Imagem inválida");
            // Bytes are copied one at a time so that overlapping matches work; distance 1 with
            // match 5 repeats the last byte five times.
            while (match-- > 0) {
                out[output] = out[output - distance];
                output++;
            }
        }
        // The block must decode to exactly w*h*2 bytes, the size the pixel loop in decode reads.
        need(output == outputSize, "Imagem inválida");
        return out;
    }

    static int u8(byte[] b, int i) { return b[i] & 0xFF; }
    /**
     * Little-endian: the byte at i is the low byte.
     */
    static int u16(byte[] b, int i) { return u8(b, i) | (u8(b, i + 1) << 8); }
    static long u32(byte[] b, int i) { return u16(b, i) | ((long) u16(b, i + 2) << 16); }
    /**
     * Reads at most n bytes as UTF-8 and stops at the first zero byte.
     */
    static String c(byte[] b, int i, int n) {
        int end = i;
        while (end < i + n && b[end] != 0) end++;
        return new String(b, i, end - i, UTF8);
    }
    static void need(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }
}
