/*
 * Turns a packed watch-face style plus background frames into a new packed file. Kit unpacks the
 * input container, decodes its images and parses the flat widget objects in dial.json into El
 * records. make applies a Look's per-part tint, scale and offset, renaming an image set when it
 * needs several colours, and styled re-encodes the result. build adds a preview and either one
 * RGB565 background or a run of animation frames, choosing the frame count and simplification
 * level so the packed size stays within MAX, and pack writes the container with a CRC. estimate
 * runs the same size projection on sample frames only.
 */
package br.fb041.mostrador;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class Studio {
    /**
     * W and H are the screen size in pixels and MAX is the byte limit for the packed output; HORA,
     * DATA, DADOS and DETALHES index Look.color, which has PARTS slots.
     */
    public static final int W = 240, H = 280, MAX = 960000, DATA = 1, DETALHES = 3, DADOS = 2, HORA = 0, PARTS = 4;
    public static final float MAX_SCALE = 1.8F, MIN_SCALE = 0.5F;
    /**
     * LEVELS lists the colour tolerances tried for simplify, starting at 0, which skips it; BAYER
     * is a 4x4 ordered-dither threshold matrix indexed by (y mod 4) * 4 + x mod 4.
     */
    static final int[] LEVELS = {0, 4, 7, 10, 12, 14, 16, 18, 21, 24, 28, 34, 44, 60}, BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
    /**
     * Sorts names ending in ".json" before all others and otherwise alphabetically, so containers
     * built with it list dial.json and file.json first.
     */
    static final Comparator<String> ORDER = new Comparator<String>() {
        @Override public int compare(String a, String b) {
            int A = a.endsWith(".json") ? 0 : 1, B = b.endsWith(".json") ? 0 : 1;
            return A != B ? A - B : a.compareTo(b);
        }
    };

    /**
     * Encodes ARGB pixels as RGB565 in 32x32 tiles, each compressed separately with lz4. The
     * result is a 20-byte header, a table of n 8-byte (offset, length) entries, then the tile
     * data, padded with zeros to a multiple of 4. Example: 240x280 gives 8 x 9 = 72 tiles and a
     * 576-byte table.
     */
    static byte[] image(int[] p, int w, int h, int level, boolean dither) {
        int n = ((w + 31) / 32) * ((h + 31) / 32);
        ByteArrayOutputStream raw = new ByteArrayOutputStream(w * h);
        byte[] t = new byte[n * 8], c = new byte[2200];
        // Offsets are counted from byte 4 of the output rather than byte 0, so the first tile is
        // recorded at 16 + table size; pixels adds the 4 back when reading.
        int off = 16 + t.length, block = 0, len;
        int[] orig = new int[1024], image = new int[1024];
        byte[] img = new byte[2048];
        for (int y0 = 0; y0 < h; y0 += 32)
            for (int x0 = 0; x0 < w; x0 += 32) {
                // Edge tiles are narrower or shorter; with 280 rows the last row of tiles has 280
                // - 256 = 24 lines.
                int bw = Math.min(32, w - x0), bh = Math.min(32, h - y0), count = bw * bh;
                for (int i = 0; i < count; i++) {
                    // i walks the tile row by row; x is relative to the tile while y is absolute.
                    int x = i % bw, y = y0 + i / bw, c32 = p[y * w + x0 + x],
                            r = c32 >> 16 & 255, g = c32 >> 8 & 255, b = c32 & 255;
                    if (dither) {
                        // Adds a position-dependent bias before truncating: up to 7 for the 5-bit
                        // red and blue, up to 3 for the 6-bit green, which spreads the
                        // quantization error as a fixed pattern.
                        int d = BAYER[(y & 3) * 4 + ((x0 + x) & 3)];
                        r = Math.min(255, r + (d >> 1)) >> 3; g = Math.min(255, g + (d >> 2)) >> 2;
                        b = Math.min(255, b + (d >> 1)) >> 3;
                    } else { r = (r * 31 + 127) / 255; g = (g * 63 + 127) / 255; b = (b * 31 + 127) / 255; }
                    image[i] = r << 11 | g << 5 | b;
                    // Keeps the source colour so simplify measures error against the original
                    // rather than the already quantized value.
                    orig[i] = c32;
                }
                if (level > 0) simplify(orig, image, count, bw, level);
                // Each pixel is stored as two little-endian bytes.
                for (int i = 0; i < count; i++) { img[i * 2] = (byte) image[i]; img[i * 2 + 1] = (byte) (image[i] >> 8); }
                len = lz4(img, count * 2, c);
                // The table entry records where this tile's data starts and its compressed length.
                Session.putIntLe(t, block * 8, off); Session.putIntLe(t, block * 8 + 4, len);
                raw.write(c, 0, len); off += len; block++;
            }
        // Padding by (-length) & 3 rounds up to a multiple of 4, e.g. 1001 becomes 1004.
        byte[] rgb = new byte[20 + t.length + raw.size()]; rgb = Arrays.copyOf(rgb, rgb.length + ((-rgb.length) & 3));
        // The first word packs width at bit 10 and height at bit 21 with the constant 4; bytes 8
        // to 19 repeat width and height, then tile size 32x32, mode 1, 2 bytes per pixel and the
        // tile count.
        Session.putIntLe(rgb, 0, w << 10 | 4 | h << 21);
        rgb[4] = 'C'; rgb[5] = '4'; rgb[6] = 'Z'; rgb[7] = 'L'; p16(rgb, 8, w); p16(rgb, 10, h);
        p16(rgb, 12, 32); p16(rgb, 14, 32); rgb[16] = 1; rgb[17] = 2; p16(rgb, 18, n);
        System.arraycopy(t, 0, rgb, 20, t.length); System.arraycopy(raw.toByteArray(), 0, rgb, 20 + t.length, raw.size());
        return rgb;
    }

    /**
     * Writes the low 16 bits of v little-endian.
     */
    static void p16(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); }

    /**
     * Compares an original ARGB colour o with an RGB565 value a expanded back to 8 bits. It
     * accepts when the weighted brightness difference (3r + 6g + b) / 10 is at most two thirds of
     * d and each channel difference is within d, blue being allowed d + d / 3. For d = 12:
     * brightness at most 8, red and green at most 12, blue at most 16.
     */
    static boolean near(int o, int a, int d) {
        int r = (o >> 16 & 255) - ((a >> 11) * 255 / 31), g = (o >> 8 & 255) - ((a >> 5 & 63) * 255 / 63), b = (o & 255) - ((a & 31) * 255 / 31);
        return Math.abs(r * 3 + g * 6 + b) / 10 <= d * 2 / 3 && Math.abs(r) <= d && Math.abs(g) <= d && Math.abs(b) <= d + d / 3;
    }

    /**
     * Lossy pass over one tile: where the original pixels from i onward stay near a run of earlier
     * quantized pixels, they are overwritten with copies, producing repeated byte sequences that
     * lz4 can match. w is the tile width, so the offsets reach the pixel to the left, the one
     * above, the two upper diagonals, two to the left and two rows up, in linear index order.
     */
    static void simplify(int[] o, int[] img, int n, int w, int d) {
        int[] off = {1, w, w - 1, w + 1, 2, w * 2};
        for (int i = 1; i < n; ) {
            int bo = 0, bl = 0;
            for (int off1 : off) {
                // Offsets larger than i would read before the tile start; w - 1 is 0 for a
                // one-pixel-wide tile.
                if (off1 > i || off1 < 1) continue;
                int l = 0;
                while (i + l < n && l < 400 && (l < off1 ? near(o[i + l], img[i - off1 + l], d) : near(o[i + l], img[i - off1 + l % off1], d))) l++;
                // Only a strictly longer run replaces the best, so on ties the earlier offset in
                // the list wins.
                if (l > bl) { bo = off1; bl = l; }
            }
            // Só repete pixels anteriores em sequências de pelo menos 3.
            if (bl >= 3) {
                // Copying forward one pixel at a time lets an overlapping copy repeat the pattern;
                // i then jumps past the run, whose pixels are now fixed.
                for (int j = 0; j < bl; j++) img[i + j] = img[i + j - bo]; i += bl;
            } else i++;
        }
    }

    /**
     * Compresses the first n bytes of in into out as LZ4 block sequences using hash chains and
     * returns the output length. Matches may not start in the last 12 bytes nor reach into the
     * last 5, so the block ends with literals as the LZ4 block format requires. Inputs under 12
     * bytes come out as a single literal run.
     */
    static int lz4(byte[] in, int n, byte[] out) {
        int[] head = new int[4096]; int[] prev = new int[n]; Arrays.fill(head, -1);
        int end = n - 12, limit = n - 5, pos = 0, anchor = 0, indexed = 0, outLen = 0; int[] m = new int[2];
        while (pos <= end) {
            // Indexes every position before pos first, so find only sees earlier data.
            indexed = insert(in, head, prev, indexed, pos, end); find(in, head, prev, pos, limit, m);
            // Matches under 4 bytes cannot be encoded, so the byte stays a literal.
            if (m[0] < 4) { pos++; continue; }
            int o = m[1], l = m[0];
            // Lazy matching: if a match at the next byte is at least 2 longer, the current byte
            // becomes a literal and the later match is taken instead; this repeats while it keeps
            // improving.
            while (pos + 1 <= end) { indexed = insert(in, head, prev, indexed, pos + 1, end); find(in, head, prev, pos + 1, limit, m); if (m[0] <= l + 1) break; pos++; l = m[0]; o = m[1]; }
            // Emits the pending literals plus the match, then skips past the match; the skipped
            // positions are indexed on the next insert call.
            outLen = seq(in, anchor, pos - anchor, out, outLen, l, o); pos += l; anchor = pos;
        }
        // The final sequence holds only the trailing literals and no offset.
        return seq(in, anchor, n - anchor, out, outLen, 0, 0);
    }

    /**
     * Reads 4 bytes little-endian, multiplies by a constant and keeps the top 12 bits, giving a
     * bucket in 0..4095 for head.
     */
    static int hash(byte[] b, int p) {
        int v = (b[p] & 255) | (b[p + 1] & 255) << 8 | (b[p + 2] & 255) << 16 | (b[p + 3] << 24);
        return v * 0x9E3779B1 >>> 20;
    }

    /**
     * Adds positions from..to-1 to the hash chains, newest at the head, stopping at end + 8 so the
     * 4-byte hash read stays within the n bytes; returns the new frontier so no position is added
     * twice.
     */
    static int insert(byte[] b, int[] head, int[] next, int from, int to, int end) {
        for (int p = from; p < to && p <= end + 8; p++) { int h = hash(b, p); next[p] = head[h]; head[h] = p; }
        return Math.max(from, to);
    }

    /**
     * Walks at most 96 chain entries, newest first, leaving the longest match length in out[0] and
     * its backward distance in out[1]; out[1] is untouched when nothing matches.
     */
    static void find(byte[] b, int[] head, int[] next, int p, int end, int[] out) {
        out[0] = 0; for (int q = head[hash(b, p)], tries = 0; q >= 0 && tries < 96; q = next[q], tries++) {
            // A candidate can only beat the current best if it agrees at the byte just past the
            // best length, so others are skipped without a full compare.
            if (q >= p || out[0] > 0 && (p + out[0] >= end || b[q + out[0]] != b[p + out[0]])) continue;
            // Matching stops at end, the caller's limit, so the last bytes stay literals.
            int l = 0; while (p + l < end && b[q + l] == b[p + l]) l++;
            if (l > out[0]) { out[0] = l; out[1] = p - q; }
        }
    }

    /**
     * Writes one LZ4 sequence at pos and returns the position after it: a token with the literal
     * count in the high nibble and match length minus 4 in the low one, extra length bytes when a
     * nibble is 15, the literals, then a 2-byte little-endian offset when match > 0. Example: 300
     * literals give nibble 15 and extra bytes 255 and 30.
     */
    static int seq(byte[] in, int anchor, int literals, byte[] out, int pos, int match, int off) {
        // The token slot is reserved first and filled last, once both nibbles are known.
        int token = pos++; int l = Math.min(literals, 15); if (l == 15) { int e = literals - 15; while (e >= 255) { out[pos++] = (byte) 255; e -= 255; } out[pos++] = (byte) e; }
        System.arraycopy(in, anchor, out, pos, literals); pos += literals; int m = 0;
        if (match > 0) {
            out[pos++] = (byte) off; out[pos++] = (byte) (off >> 8); m = Math.min(match - 4, 15);
            if (m == 15) { int e = match - 4 - 15; while (e >= 255) { out[pos++] = (byte) 255; e -= 255; } out[pos++] = (byte) e; }
        }
        out[token] = (byte) (l << 4 | m); return pos;
    }

    /**
     * Reads the style container: entry count at byte 37 and 38-byte entries from byte 44, each a
     * 30-byte name then a 32-bit offset and length. Throws when the table or any entry would run
     * past the input; returns copies of the entry data keyed by name in ORDER.
     */
    static TreeMap<String, byte[]> unpack(byte[] in) {
        TreeMap<String, byte[]> z = new TreeMap<>(ORDER); int n = Face.u16(in, 37);
        if (44L + n * 38L > in.length) throw new IllegalArgumentException("Estilo inválido");
        for (int i = 0; i < n; i++) {
            int p = 44 + i * 38; long o = Face.u32(in, p + 30), l = Face.u32(in, p + 34);
            if (o < 0 || l < 0 || o + l > in.length) throw new IllegalArgumentException("Estilo inválido");
            z.put(Face.c(in, p, 30), Arrays.copyOfRange(in, (int) o, (int) (o + l)));
        }
        return z;
    }

    /**
     * Writes the container unpack reads: the name at byte 0, fixed header fields at 30 to 38, and
     * at 40 a CRC32 of everything from byte 44 on, so it is computed last. Data starts after the
     * table rounded up to a multiple of 4: 5 entries give 44 + 190 = 234, so 236. Entries follow
     * the map's order and are not padded individually.
     */
    static byte[] pack(String name, SortedMap<String, byte[]> entries) {
        int n = entries.size(), position = 44 + n * 38; position += (-position) & 3;
        byte[] z = new byte[position + entries.values().stream().mapToInt(v -> v.length).sum()];
        byte[] nameBytes = name.getBytes(Face.UTF8);
        System.arraycopy(nameBytes, 0, z, 0, nameBytes.length);
        Session.putIntLe(z, 30, 0x5AA54321); z[34] = 1; p16(z, 35, 3); p16(z, 37, n);
        int i = 0; for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] key = e.getKey().getBytes(Face.UTF8), value = e.getValue();
            System.arraycopy(key, 0, z, 44 + i * 38, key.length);
            Session.putIntLe(z, 74 + i * 38, position); Session.putIntLe(z, 78 + i * 38, value.length);
            System.arraycopy(value, 0, z, position, value.length); position += value.length; i++;
        }
        CRC32 crc = new CRC32(); crc.update(z, 44, z.length - 44); Session.putIntLe(z, 40, (int) crc.getValue());
        return z;
    }

    /**
     * Decodes the bytes as text with NUL characters removed and replaces every occurrence of each
     * placeholder pairs[i] with pairs[i + 1]. Each placeholder must be present or the style is
     * rejected. The result is padded with zero bytes to a multiple of 4.
     */
    static byte[] json(byte[] old, String... pairs) {
        String s = new String(old, Face.UTF8).replace("\0", "");
        for (int i = 0; i < pairs.length; i += 2) {
            if (!s.contains(pairs[i])) throw new IllegalArgumentException("Estilo inválido");
            s = s.replace(pairs[i], pairs[i + 1]);
        }
        byte[] r = s.getBytes(Face.UTF8);
        return Arrays.copyOf(r, r.length + ((-r.length) & 3));
    }

    /** Mantém a luminância do pixel e aplica a cor de tint; tint 0 devolve o pixel igual. */
    public static int tint(int c, int tint) {
        if (tint == 0) return c;
        // Weights 77, 150 and 29 sum to 256; multiplying by 13 / 2560 divides by 256 and brightens
        // by 1.3, clamped at 255. Grey 100 gives 130; white would give 331 and is clamped.
        int luma = Math.min(255, ((c >> 16 & 255) * 77 + (c >> 8 & 255) * 150 + (c & 255) * 29) * 13 / 2560);
        // Each tint channel is scaled by luma / 255 while the source alpha is kept.
        return c & 0xFF000000 | (tint >> 16 & 255) * luma / 255 << 16
                | (tint >> 8 & 255) * luma / 255 << 8 | (tint & 255) * luma / 255;
    }

    /**
     * Returns the first string value for key k in flat JSON text, or null; values containing a
     * quote do not match, and k goes into the pattern as is.
     */
    static String sv(String j, String k) {
        Matcher m = Pattern.compile("\"" + k + "\":\"([^\"]*)\"").matcher(j);
        return m.find() ? m.group(1) : null;
    }
    /**
     * Same for integer values; a missing key reads as 0.
     */
    static int nv(String j, String k) {
        Matcher m = Pattern.compile("\"" + k + "\":(-?\\d+)").matcher(j);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }
    /**
     * Maps time widgets and icons to HORA, calendar fields to DATA and everything else to DADOS,
     * which picks the colour slot make uses.
     */
    static int part(El e) {
        return e.type.equals("hour") || e.type.equals("min") || e.type.equals("second")
                || e.widget.equals("icon") ? HORA : e.type.equals("week") || e.type.equals("day")
                || e.type.equals("month") || e.type.equals("year") ? DATA : DADOS;
    }

    /**
     * Parsed input style: raw holds every container entry, img the decoded pixels of each
     * referenced image, els the widgets of dial.json in order; box is the content bounds as {x0,
     * y0, x1, y1}.
     */
    public static final class Kit {
        public final TreeMap<String, byte[]> raw; public final Map<String, Img> img = new HashMap<>(); public final List<El> els = new ArrayList<>();
        public final int[] box; public final boolean digital; final String dial, file; final Map<String, Img> cache = new HashMap<>();

        public Kit(byte[] in, int[] box) {
            raw = unpack(in); this.box = box; dial = new String(raw.get("dial.json"), Face.UTF8).replace("\0", "");
            file = new String(raw.get("file.json"), Face.UTF8).replace("\0", "");
            // Widgets found after the "fade_item" key are marked fade.
            boolean animatedPointer = false; int split = dial.indexOf("\"fade_item\"");
            // Matches only flat objects that start with "widget"; objects containing nested braces
            // are not picked up.
            Matcher m = Pattern.compile("\\{\"widget\":[^{}]*\\}").matcher(dial);
            while (m.find()) {
                String item = m.group(); El e = new El();
                e.src = item; e.fade = m.start() > split; e.widget = sv(item, "widget"); e.type = sv(item, "type");
                e.x = nv(item, "x"); e.y = nv(item, "y"); e.w = nv(item, "w"); e.h = nv(item, "h");
                e.align = sv(item, "align"); e.count = nv(item, "count"); e.rot = nv(item, "rotation");
                e.cx = nv(item, "centerx"); e.cy = nv(item, "centery");
                // When several image keys are present, the last one in this list wins.
                for (String k : new String[] {"font", "array_img", "picture"}) if (sv(item, k) != null) {
                    e.key = k; e.ref = sv(item, k); }
                if (e.key == null) throw new IllegalArgumentException("Estilo inválido");
                e.part = part(e); animatedPointer |= e.widget.equals("pointer"); els.add(e);
                // Every referenced image must exist in the container; each is decoded once even
                // when several widgets use it.
                for (String name : e.images()) { byte[] d = raw.get(name); if (d == null) throw new IllegalArgumentException("Estilo inválido"); if (!img.containsKey(name)) img.put(name, new Img(Face.u16(d, 8), Face.u16(d, 10), pixels(d))); }
            }
            // Only styles with no pointer widget and a box of positive width can be scaled and
            // moved.
            digital = !animatedPointer && box != null && box[2] > box[0];
        }

        /** Devolve a imagem recolorida e escalada, guardando o resultado em cache. */
        synchronized Img get(String name, int color, float scale) {
            String key = name + "|" + color + "|" + scale;
            Img cached = cache.get(key); if (cached != null) return cached;
            // With color 0 and scale 1 the result shares base.p, so returned pixels must not be
            // modified.
            Img base = img.get(name); int[] p = base.p;
            if (color != 0) { p = p.clone(); for (int i = 0; i < p.length; i++) p[i] = tint(p[i], color); }
            // The scaled size is rounded and kept at least 1 pixel per side.
            Img out = scale == 1f ? new Img(base.w, base.h, p)
                    : resize(new Img(base.w, base.h, p), Math.max(1, Math.round(base.w * scale)), Math.max(1, Math.round(base.h * scale)));
            // The cache is emptied entirely once it holds more than 600 entries.
            if (cache.size() > 600) cache.clear(); cache.put(key, out); return out;
        }
    }

    /**
     * One widget from dial.json: its image key and reference, position and size, colour part, and
     * src, the exact JSON text it was parsed from, which make uses to find and rewrite it.
     */
    public static final class El {
        public String widget, type, key, ref, align, src; public int x, y, w, h, count, part, rot, cx, cy; public boolean fade;
        public List<String> images() {
            List<String> out = new ArrayList<>();
            // A picture is one file named by ref; a font is 11 glyph images and an array_img has
            // count images, named ref_i_8888.png.
            if (key.equals("picture")) out.add(ref); else for (int i = 0, n = key.equals("font") ? 11 : count; i < n; i++) out.add(ref + "_" + i + "_8888.png");
            return out;
        }
    }

    /** Cor por parte, escala e deslocamento aplicados ao estilo. */
    public static final class Look {
        /**
         * color holds one tint per part, 0 meaning unchanged.
         */
        public final int[] color = new int[PARTS]; public float scale = 1f; public int dx, dy;
        public Look() { }
        public Look(int color, int dy) { Arrays.fill(this.color, color); this.dy = dy; }
        public Look copy() { Look r = new Look(); System.arraycopy(color, 0, r.color, 0, PARTS); r.scale = scale; r.dx = dx; r.dy = dy; return r; }
        public boolean moved() { return scale != 1f || dx != 0 || dy != 0; }

        /** Serializa cores, escala e deslocamento separados por vírgula. */
        public String save() {
            StringBuilder b = new StringBuilder();
            // Output looks like 0,0,0,0,1.0,0,0.
            for (int c : color) b.append(c).append(',');
            return b.append(scale).append(',').append(dx).append(',').append(dy).toString();
        }

        /** Lê o formato de save(); em caso de erro devolve o padrão. */
        public static Look load(String text) {
            Look r = new Look(); if (text == null) return r;
            // A missing field or bad number returns a fresh default, never a partial result.
            try { String[] p = text.split(","); for (int i = 0; i < PARTS; i++) r.color[i] = Integer.parseInt(p[i]);
                r.scale = Float.parseFloat(p[4]); r.dx = Integer.parseInt(p[5]); r.dy = Integer.parseInt(p[6]); } catch (RuntimeException ignored) { return new Look(); }
            return r;
        }

        /** Limita escala e deslocamento para todo o conteúdo continuar dentro da tela. */
        public Look fit(int[] box) {
            if (box == null || box[2] <= box[0]) { scale = 1f; dx = dy = 0; return this; }
            // cap is the largest scale that fits the box in the screen minus 4-pixel margins,
            // never above MAX_SCALE; MIN_SCALE still wins if cap is smaller.
            float bw = box[2] - box[0], bh = box[3] - box[1], cap = Math.min(MAX_SCALE, Math.min((W - 8f) / bw, (H - 8f) / bh));
            // NaN becomes 1, and the result is rounded to hundredths.
            scale = Math.round(Math.max(MIN_SCALE, Math.min(cap, Float.isNaN(scale) ? 1f : scale)) * 100f) / 100f;
            float cx = (box[0] + box[2]) / 2f, cy = (box[1] + box[3]) / 2f, hw = bw * scale / 2f, hh = bh * scale / 2f;
            // Offsets are clamped so the scaled box centre stays between hw + 4 and W - 4 - hw; if
            // the bounds cross, the lower wins. Example: box {20, 40, 220, 240} caps scale at 232
            // / 200 = 1.16, hw = 116, both limits are 0 and dx becomes 0.
            dx = Math.round(Math.max(hw + 4 - cx, Math.min(W - 4 - hw - cx, dx)));
            dy = Math.round(Math.max(hh + 4 - cy, Math.min(H - 4 - hh - cy, dy)));
            return this;
        }
    }

    /** Reescala com média de área em RGB pré-multiplicado pelo alfa. */
    static Img resize(Img source, int nw, int nh) {
        // sx and sy are source pixels per output pixel; output pixel (x, y) covers the source
        // rectangle from (x * sx, y * sy) spanning sx by sy.
        int[] p = new int[nw * nh]; float sx = (float) source.w / nw, sy = (float) source.h / nh;
        for (int y = 0; y < nh; y++) for (int x = 0; x < nw; x++) {
            float fx0 = x * sx, fx1 = fx0 + sx, fy0 = y * sy, fy1 = fy0 + sy;
            double a = 0, sa = 0, r = 0, g = 0, b = 0;
            for (int yy = (int) fy0; yy < Math.min(source.h, (int) Math.ceil(fy1)); yy++) {
                // The weights are the overlap of that rectangle with each source pixel, so edge
                // pixels count partially.
                double wy = Math.min(fy1, yy + 1) - Math.max(fy0, yy);
                for (int xx = (int) fx0; xx < Math.min(source.w, (int) Math.ceil(fx1)); xx++) {
                    double w = (Math.min(fx1, xx + 1) - Math.max(fx0, xx)) * wy; if (w <= 0) continue;
                    int c = source.p[yy * source.w + xx]; double k = (c >>> 24) / 255.0;
                    // sa sums alpha-weighted area and a the plain area; colour is accumulated
                    // premultiplied, so transparent pixels add no colour.
                    sa += k * w; r += (c >> 16 & 255) * k * w; g += (c >> 8 & 255) * k * w; b += (c & 255) * k * w; a += w;
                }
            }
            // Ao ampliar em algum eixo, usa interpolação bilinear.
            if (sx < 1 || sy < 1) {
                // Samples at the output pixel centre mapped into source coordinates, clamped to
                // the image.
                float cx = Math.max(0, Math.min(source.w - 1f, (x + .5f) * sx - .5f)),
                        cy = Math.max(0, Math.min(source.h - 1f, (y + .5f) * sy - .5f));
                int x0 = (int) cx, y0 = (int) cy, x1 = Math.min(source.w - 1, x0 + 1), y1 = Math.min(source.h - 1, y0 + 1);
                float tx = cx - x0, ty = cy - y0; int[] n = {source.p[y0 * source.w + x0], source.p[y0 * source.w + x1], source.p[y1 * source.w + x0], source.p[y1 * source.w + x1]};
                double[] w = {(1 - tx) * (1 - ty), tx * (1 - ty), (1 - tx) * ty, tx * ty};
                a = sa = r = g = b = 0;
                for (int i = 0; i < 4; i++) { int c = n[i]; double k = (c >>> 24) / 255.0; sa += k * w[i]; r += (c >> 16 & 255) * k * w[i]; g += (c >> 8 & 255) * k * w[i]; b += (c & 255) * k * w[i]; }
                // The four bilinear weights sum to 1, so a is set to 1.
                a = 1;
            }
            // Fully transparent results are written as 0.
            if (sa <= 1e-6 || a == 0) { p[y * nw + x] = 0; continue; }
            // Alpha is the mean coverage sa / a and colour is divided back by sa. Example:
            // averaging an opaque red pixel with a fully transparent one gives alpha 128 and red
            // 255, not a darker red.
            p[y * nw + x] = Math.min(255, (int) Math.round(sa / a * 255)) << 24
                    | (int) Math.min(255, Math.round(r / sa)) << 16
                    | (int) Math.min(255, Math.round(g / sa)) << 8 | (int) Math.min(255, Math.round(b / sa));
        }
        return new Img(nw, nh, p);
    }

    /** Codifica a imagem em ARGB6666 (3 bytes por pixel), em faixas de linhas compactadas com LZ4. */
    static byte[] image6666(int[] p, int w, int h) {
        // h3 rows per strip keep a strip within 3072 bytes, with at least one row; width 100 gives
        // 3072 / 300 = 10 rows, 3000 bytes. Offsets follow image's convention of counting from
        // byte 4.
        int h3 = Math.max(1, Math.min(h, 3072 / (w * 3))), n = (h + h3 - 1) / h3, table = 16 + n * 8, pos = table;
        byte[] t = new byte[n * 8]; ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] row = new byte[w * h3 * 3], compressed = new byte[row.length + row.length / 255 + 32];
        for (int y0 = 0, block = 0; y0 < h; y0 += h3, block++) {
            int rows = Math.min(h3, h - y0), n0 = 0;
            for (int i = 0; i < w * rows; i++) {
                int a = q6(p[y0 * w + i] >>> 24), r = q6(p[y0 * w + i] >> 16 & 255),
                        g = q6(p[y0 * w + i] >> 8 & 255), b = q6(p[y0 * w + i] & 255);
                // 6-bit alpha, red, green and blue are packed high to low and stored as 3
                // little-endian bytes.
                int value = a << 18 | r << 12 | g << 6 | b;
                row[n0++] = (byte) value; row[n0++] = (byte) (value >> 8); row[n0++] = (byte) (value >> 16);
            }
            int len = lz4(row, n0, compressed); Session.putIntLe(t, block * 8, pos); Session.putIntLe(t, block * 8 + 4, len);
            raw.write(compressed, 0, len); pos += len;
        }
        byte[] image = new byte[20 + t.length + raw.size()]; image = Arrays.copyOf(image, image.length + ((-image.length) & 3));
        // The header mirrors image: width and height with the constant 24 in the first word, tile
        // width w and height h3, mode 3 and 3 bytes per pixel, which pixels reads as ARGB6666.
        Session.putIntLe(image, 0, w << 10 | 24 | h << 21); image[4] = 'C'; image[5] = '4'; image[6] = 'Z'; image[7] = 'L';
        p16(image, 8, w); p16(image, 10, h); p16(image, 12, w); p16(image, 14, h3); image[16] = 3; image[17] = 3;
        p16(image, 18, n); System.arraycopy(t, 0, image, 20, t.length); System.arraycopy(raw.toByteArray(), 0, image, 20 + t.length, raw.size());
        return image;
    }

    /**
     * Rounds an 8-bit value to 6 bits: 255 gives 63, 128 gives 32.
     */
    static int q6(int v) { return (v * 63 + 127) / 255; }

    /** Estima quadros, nível de simplificação e tamanho final a partir dos quadros de amostra. */
    public static Guess estimate(Kit kit, int[][] frames, int requested, Look cfg) {
        // base starts from a 4000-byte allowance plus every styled entry and its 38-byte table
        // entry; fixed adds the background frame and a blank preview, which build also adds.
        TreeMap<String, byte[]> estimate = styled(kit, make(kit, cfg)); int base = 4000; int fixed = 0;
        fixed += image(frames[0], W, H, 32, false).length;
        fixed += image(new int[156 * 184], 156, 184, 0, false).length;
        for (byte[] v : estimate.values()) base += v.length + 38;
        // 931200 = 97% de MAX.
        Guess guess = new Guess(); for (int frame = requested;; frame -= 4) { int level = 0; long sampled = 0;
            // For each frame count the lowest level whose projected total stays under the limit is
            // chosen; sampled sizes are scaled to frame frames, e.g. 3 samples totalling 60000
            // bytes project to 600000 for 30 frames. If none fits, the last level, 60, is
            // reported.
            for (; level < LEVELS.length - 1; level++) { sampled = 0; for (int[] image : frames) sampled += image(image, W, H, LEVELS[level], false).length;
                if (base + fixed + sampled * frame / frames.length < 931200.0) break; }
            // Levels above 18 are accepted only once 12 or fewer frames remain; otherwise four
            // frames are dropped and the search repeats.
            if (LEVELS[level] > 18 && frame > 12) continue;
            guess.frames = frame; guess.level = LEVELS[level];
            // The reported size is capped at MAX.
            guess.bytes = (int) Math.min(MAX, base + fixed + sampled * frame / frames.length); return guess;
        }
    }

    /**
     * Result of make: rewritten dial.json and file.json text, recoloured and scaled images under
     * their new names, and the moved widgets; same lists images whose pixels and names are
     * unchanged so styled can keep their original bytes.
     */
    public static final class Made {
        public String dial, file; public final TreeMap<String, Img> img = new TreeMap<>(ORDER); public final List<El> els = new ArrayList<>();
        final Set<String> same = new HashSet<>();
    }

    /** Aplica cores, escala e deslocamento do Look ao estilo. */
    public static Made make(Kit t, Look look) {
        // Works on a copy so the caller's Look is not fitted in place; non-digital styles ignore
        // scale and offset.
        Look c = look == null ? new Look() : look.copy(); if (!t.digital) { c.scale = 1f; c.dx = c.dy = 0; } else c.fit(t.box);
        // Scaling is centred on the middle of the content box.
        float scale = c.scale, cx = t.digital ? (t.box[0] + t.box[2]) / 2f : 0, cy = t.digital ? (t.box[1] + t.box[3]) / 2f : 0;
        Made out = new Made(); Map<String, String> map = new HashMap<>(); Map<String, Integer> duplicates = new HashMap<>();
        String touched = t.dial, file = t.file; Set<String> done = new HashSet<>();
        for (El e : t.els) {
            // Each pair of image reference and colour is generated once; later widgets with the
            // same pair reuse its name.
            String old = e.ref; int color = c.color[e.part], duplicate; String id = old + "|" + color, next = map.get(id);
            if (next == null) {
                // The first colour for a reference keeps the original name; the k-th extra colour
                // adds the letter 'A' + k, so a second colour of "num" becomes "numB", and of
                // picture "bg_8888.png" becomes "bgB_8888.png".
                duplicate = duplicates.get(old) == null ? 0 : duplicates.get(old) + 1; duplicates.put(old, duplicate);
                next = duplicate == 0 ? old : e.key.equals("picture") ? old.replace("_8888.png", (char) ('A' + duplicate)
                        + "_8888.png") : old + (char) ('A' + duplicate);
                map.put(id, next);
                // A renamed font or array set is also registered in file.json, inserted right
                // after the original entry; for pictures file.json is left as is.
                if (duplicate > 0 && !e.key.equals("picture")) file = file.replace("{\"name\":\"" + old
                        + "\",\"format\":\"png\"}", "{\"name\":\"" + old + "\",\"format\":\"png\"},{\"name\":\""
                        + next + "\",\"format\":\"png\"}");
                for (int i = 0, n = e.images().size(); i < n; i++) { String oldName = e.images().get(i),
                        name = e.key.equals("picture") ? next : next + "_" + i + "_8888.png"; out.img.put(name, t.get(oldName, color, scale));
                    // Unchanged images are recorded so styled copies their original encoded bytes.
                    if (color == 0 && scale == 1f && name.equals(oldName)) out.same.add(name); }
            }
            El moved = new El(); moved.widget = e.widget; moved.type = e.type; moved.key = e.key; moved.ref = next;
            moved.align = e.align; moved.count = e.count; moved.part = e.part; moved.fade = e.fade; moved.rot = e.rot;
            moved.cx = e.cx; moved.cy = e.cy;
            if (t.digital && c.moved()) {
                // Position comes from at(); a font's width grows with the scale plus one pixel and
                // its height follows the first scaled glyph, while other widgets take the size of
                // their first scaled image.
                Img actual = out.img.get(moved.images().get(0)); moved.x = at(e.x, cx, scale, c.dx);
                moved.y = at(e.y, cy, scale, c.dy); moved.w = e.key.equals("font")
                        ? (scale == 1f ? e.w : (int) Math.ceil(e.w * scale) + 1) : actual.w;
                moved.h = e.key.equals("font") ? (scale == 1f ? e.h : actual.h) : actual.h;
                if (moved.x < 0 || moved.y < 0 || moved.x + moved.w > W || moved.y + moved.h > H) throw new IllegalArgumentException("Posição fora da tela");
            } else { moved.x = e.x; moved.y = e.y; moved.w = e.w; moved.h = e.h; }
            // Builds the widget's new JSON by textual replacement of its x, y, w and h values and
            // image reference inside the original src.
            moved.src = e.src.replace("\"x\":" + e.x + ",", "\"x\":" + moved.x + ",").replace("\"y\":" + e.y + ",", "\"y\":" + moved.y + ",")
                    .replace("\"w\":" + e.w + ",", "\"w\":" + moved.w + ",").replace("\"h\":" + e.h + ",", "\"h\":" + moved.h + ",")
                    .replace("\"" + e.key + "\":\"" + old + "\"", "\"" + e.key + "\":\"" + next + "\""); out.els.add(moved);
            // Each distinct source text is replaced once in the dial text, searching from
            // "fade_item" for fade widgets so the copy in the right section changes.
            if (done.add(e.src + "|" + e.fade)) touched = replaceOne(touched, e.src, moved.src,
                    e.fade ? touched.indexOf("\"fade_item\"") : 0);
        }
        out.dial = touched; out.file = file; return out;
    }

    /**
     * Replaces the first occurrence of old at or after index after; a missing occurrence rejects
     * the style.
     */
    static String replaceOne(String s, String old, String replacement, int after) { int i = s.indexOf(old, after);
        if (i < 0) throw new IllegalArgumentException("Estilo inválido");
        return s.substring(0, i) + replacement + s.substring(i + old.length()); }
    /**
     * Builds the output entry map: original entries that are not decoded images are copied as is,
     * made images are added under their new names as original bytes or re-encoded with image6666,
     * and both JSON files are replaced by the rewritten text.
     */
    static TreeMap<String, byte[]> styled(Kit t, Made m) {
        TreeMap<String, byte[]> z = new TreeMap<>(ORDER);
        for (Map.Entry<String, byte[]> e : t.raw.entrySet()) if (!t.img.containsKey(e.getKey())) z.put(e.getKey(), e.getValue());
        for (Map.Entry<String, Img> e : m.img.entrySet()) z.put(e.getKey(), m.same.contains(e.getKey()) ? t.raw.get(e.getKey())
                : image6666(e.getValue().p, e.getValue().w, e.getValue().h));
        z.put("dial.json", m.dial.getBytes(Face.UTF8)); z.put("file.json", m.file.getBytes(Face.UTF8)); return z;
    }

    /**
     * Decodes an image in the format image and image6666 write, tile by tile, into ARGB ints. Mode
     * 3 is read as ARGB6666, any other mode as opaque RGB565, each channel scaled back to 8 bits.
     */
    static int[] pixels(byte[] f) {
        int w = Face.u16(f, 8), h = Face.u16(f, 10), bw = Face.u16(f, 12),
                bh = Face.u16(f, 14), mode = f[16], bpp = f[17], n = 0;
        // Rejects non-positive tile sizes or byte counts, and headers whose raw pixel size exceeds
        // 255 times the file length.
        if (bw <= 0 || bh <= 0 || bpp <= 0 || (long) w * h * bpp > (long) f.length * 255)
            throw new IllegalArgumentException("Estilo inválido");
        int[] out = new int[w * h];
        for (int y = 0; y < h; y += bh) for (int x = 0; x < w; x += bw) {
            int ww = Math.min(bw, w - x), hh = Math.min(bh, h - y), l = hh * ww;
            // Each tile needs its 8-byte table entry at 20 + n * 8 inside the data.
            if (28L + n * 8L > f.length) throw new IllegalArgumentException("Estilo inválido");
            long off = Face.u32(f, 20 + n * 8), len = Face.u32(f, 24 + n * 8);
            // Stored offsets are relative to byte 4, hence the + 4.
            if (off < 0 || len < 0 || off + 4 + len > f.length) throw new IllegalArgumentException("Estilo inválido");
            byte[] c = Face.lz4(f, (int) off + 4, (int) len, l * bpp);
            for (int q = 0; q < l; q++) {
                int value = Face.u8(c, q * bpp) | Face.u8(c, q * bpp + 1) << 8
                        | (bpp > 2 ? Face.u8(c, q * bpp + 2) << 16 : 0);
                out[(y + q / ww) * w + x + q % ww] = mode == 3 ? (value >> 18) * 255 / 63 << 24 | (value >> 12 & 63) * 255 / 63 << 16
                        | (value >> 6 & 63) * 255 / 63 << 8 | (value & 63) * 255 / 63
                        : 0xFF000000 | (value >> 11) * 255 / 31 << 16 | (value >> 5 & 63) * 255 / 63 << 8 | (value & 31) * 255 / 31; }
            n++;
        }
        return out;
    }

    /**
     * Img holds pixels row by row as ARGB ints.
     */
    public static final class Img { public final int w, h; public final int[] p; Img(int w, int h, int[] p) { this.w = w; this.h = h; this.p = p; } }
    public static final class Guess { public int frames, level, bytes; }
    /**
     * Out carries the packed file with the frame count and level chosen.
     */
    public static final class Out { public byte[] data; public int frames, level; }
    /**
     * Receives percentages while frames are encoded; a retry at a higher level starts again from
     * low values.
     */
    public interface Progress { void at(int percent); }

    public static Out build(Kit t, String name, int[][] images, int dur, int[] preview, Look cfg,
            Progress log) {
        TreeMap<String, byte[]> out = styled(t, make(t, cfg)); boolean animated = images.length > 1; Out r = new Out();
        out.put("preview_0565.bmp", image(preview, 156, 184, 0, false));
        String cover = "{\"widget\":\"icon\",\"type\":\"background\",\"x\":0,\"y\":0,\"w\":240,\"h\":280,\"picture\":\"BG_0565.bmp\"}";
        if (animated) {
            // The background is the first frame at level 32; base then counts every entry so far
            // plus 38 table bytes each, on top of 4000.
            out.put("BG_0565.bmp", image(images[0], W, H, 32, false));
            int base = 4000; for (byte[] v : out.values()) base += v.length + 38; int frames = images.length;
            while (true) {
                int best = 0;
                for (; best < LEVELS.length - 1; best++) { long estimate = 0;
                    // Three samples, at the first, middle and last output frame, project the size
                    // of all frames; 30 frames sample output frames 0, 14 and 29.
                    for (int i = 0; i < 3; i++) estimate += image(images[pick((frames - 1) * i / 2, frames, images.length)], W, H, LEVELS[best], false).length;
                    if (base + estimate * frames / 3 < 931200.0) break; }
                // Levels above 18 are only allowed for 12 or fewer frames.
                if (LEVELS[best] > 18 && frames > 12) { frames -= 4; continue; }
                byte[][] encoded;
                while (true) { encoded = new byte[frames][]; int size = base;
                    for (int i = 0; i < frames; i++) { encoded[i] = image(images[pick(i, frames, images.length)], W, H, LEVELS[best], false);
                        size += encoded[i].length; if (log != null) log.at((i + 1) * 100 / frames); if (size > MAX) break; }
                    if (size <= MAX) break;
                    if (best == LEVELS.length - 1) { encoded = null; break; }
                    best++; }
                if (encoded != null) {
                    for (int i = 0; i < frames; i++) out.put("Ani_" + i + "_0565.bmp", encoded[i]);
                    r.frames = frames; r.level = LEVELS[best];
                    cover = "{\"widget\":\"icon\",\"type\":\"background\",\"x\":0,\"y\":0,\"w\":240,\"h\":280,\"picture\":\"BG_0565.bmp\"},{\"widget\":\"animal\",\"type\":\"other\",\"x\":0,\"y\":0,\"w\":240,\"h\":280,\"anim_img\":\"Ani\",\"frame\":"
                            + frames + ",\"duration\":" + dur + ",\"repeat_count\":255}";
                    out.put("file.json", json(out.get("file.json"), "\"@ANI@\"", "{\"name\":\"Ani\",\"format\":\"bmp\"}"));
                    break;
                }
                // Two fewer frames are then tried, and fewer than 4 is an error.
                frames -= 2;
                if (frames < 4) throw new IllegalArgumentException("O vídeo tem detalhe demais para caber no relógio");
            }
        } else { out.put("BG_0565.bmp", image(images[0], W, H, 0, true)); r.frames = 1;
            // Removes the placeholder together with its trailing comma.
            out.put("file.json", json(out.get("file.json"), "\"@ANI@\",", "")); }
        out.put("dial.json", json(out.get("dial.json"), "\"@BACK@\"", cover, "@NAME@", name)); r.data = pack(name, out);
        return r;
    }

    /**
     * Maps output frame i of f evenly onto n source frames: with 90 sources and 30 frames, frame
     * 10 uses source 30.
     */
    static int pick(int i, int f, int n) { return i * n / f; }

    /** Escala a coordenada em torno do centro e soma o deslocamento. */
    static int at(float coordinate, float center, float scale, int delta) {
        // Example: coordinate 40, centre 120, scale 1.5, delta 5 gives 120 - 120 + 5 = 5.
        return Math.round(center + (coordinate - center) * scale + delta);
    }

}
