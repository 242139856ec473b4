/*
 * Drives the whole exchange with the watch as a state machine, with no Android or Bluetooth code.
 * The caller starts with check(), then install() or delete(name), sends the returned packets and
 * passes every incoming packet to receive(), which returns the next packets to send. Query replies
 * (0xC1 first fragment, then 0xC2/0xC3 pieces) are joined in assembly, CRC-checked and decoded
 * with Reader. Upload replies (0xD1–0xD4) move the chunked transfer forward. The field s decides
 * which reply is accepted next, and any RuntimeException while parsing leaves s at FAILED.
 */
package br.fb041.mostrador;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversa com o relógio do começo ao fim, sem Android e sem Bluetooth. Recebe o
 * pacote que chegou e devolve os pacotes a enviar em seguida.
 * <p>
 * Cada janela de blocos só sai depois da confirmação da anterior, e o primeiro bloco
 * só sai depois de o relógio aceitar o início do envio.
 */
public final class Session {
    /**
     * Each 0xD2 packet carries CHUNK payload bytes plus a 2-byte header, so it is 244 bytes long,
     * the size the MTU step requires. At most WIN packets go out before the next acknowledgement.
     */
    static final int CHUNK = 242, WIN = 15;

    public enum S { IDLE, DEVICE, MTU, DIALS, READY, START, DATA, TAIL, END, VERIFY, DONE, FAILED, DELETE, RELIST }
    public S s = S.IDLE;

    public final Face face;
    public long model;
    public String firmware = "";
    /**
     * acked counts bytes the watch has confirmed and sent counts bytes already packed. Both index
     * face.data.
     */
    public int installed, slots, acked, sent;
    public long free, total;
    public final List<String> names = new ArrayList<>();
    /** Nome curto do mostrador em uso no relógio agora. */
    public String current = "";
    /** Os campos 1, 2 e 3 de cada entrada da lista, pelo nome curto. */
    public final Map<String, long[]> kinds = new HashMap<>();
    public boolean active;

    String target;
    byte[] query, assembly;
    /**
     * crcSent is the running CRC of face.data[0..sent). It starts at 0 in a new Session. windows
     * counts the windows sent so far and feeds the sequence byte.
     */
    int asmLen, crcSent, windows;

    public Session(Face f) { face = f; }

    /**
     * Reads two hex characters per byte, so an odd trailing character is ignored.
     */
    static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    static final byte[] Q_DEVICE = hex("c101010100010b000000000000");
    static final byte[] Q_MTU    = hex("c102010100220d000000000801");
    static final byte[] Q_DIALS  = hex("c103010100160d000000000800");
    static final byte[] Q_VERIFY = hex("c104010100160d000000000800");

    static void need(boolean ok, String why) {
        if (!ok) throw new IllegalArgumentException(why);
    }

    /**
     * CRC-16 with polynomial 0x1021, most significant bit first, continuing from seed s. Passing a
     * previous result back in extends the CRC over more data, which is how window() chains
     * packets.
     */
    static int crc(byte[] b, int off, int len, int s) {
        for (int i = off; i < off + len; i++) {
            s ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) s = (s & 0x8000) != 0 ? ((s << 1) ^ 0x1021) & 0xFFFF : (s << 1) & 0xFFFF;
        }
        return s;
    }

    /**
     * Writes v little-endian. For example, 300 becomes 2C 01 00 00.
     */
    static void putIntLe(byte[] b, int p, int v) {
        for (int i = 0; i < 4; i++) b[p + i] = (byte) (v >>> (8 * i));
    }

    /** Começa a checar o relógio. */
    public List<byte[]> check() { return ask(Q_DEVICE, S.DEVICE); }

    /** Começa o envio do mostrador; só depois de o relógio ter sido verificado. */
    public List<byte[]> install() {
        need(face != null && s == S.READY, "Verifique o relógio primeiro");
        byte[] name = (face.name + ".bin\0").getBytes(Face.UTF8);
        // The packet is an 11-byte header followed by the NUL-terminated file name, with the data
        // length written twice, at offsets 2 and 6.
        byte[] c = new byte[name.length + 11];
        c[0] = (byte) 0xD1; putIntLe(c, 2, face.data.length); putIntLe(c, 6, face.data.length);
        c[10] = 15; System.arraycopy(name, 0, c, 11, name.length);
        s = S.START;
        return one(c);
    }

    List<byte[]> window() {
        // When every byte is already confirmed, the next step is the closing packet rather than
        // another window.
        if (acked == face.data.length) return finish();
        List<byte[]> n = new ArrayList<>();
        int c = crcSent;
        for (int i = 0; i < WIN && sent < face.data.length; i++) {
            int len = Math.min(CHUNK, face.data.length - sent);
            byte[] b = new byte[len + 2];
            // The sequence byte is windows*10+i. For example, packet 3 of window 2 is 23.
            b[0] = (byte) 0xD2; b[1] = (byte) (windows * 10 + i);
            System.arraycopy(face.data, sent, b, 2, len);
            c = crc(face.data, sent, len, c); sent += len; n.add(b);
        }
        windows++; crcSent = c;
        // A short window can only be the last one. With 5000 bytes, the first window sends 15×242
        // = 3630 bytes in DATA, and the second sends 1370 bytes in 6 packets and moves to TAIL.
        s = n.size() < WIN ? S.TAIL : S.DATA;
        return n;
    }

    public List<byte[]> finish() {
        need(s == S.TAIL || s == S.DATA, "Fora de ordem");
        byte[] c = new byte[7];
        // The 7-byte closing packet carries the CRC of all data, little-endian, at offset 3. The
        // 0xD4 reply is then awaited in END.
        c[0] = (byte) 0xD4; putIntLe(c, 3, crcSent);
        s = S.END;
        return one(c);
    }

    /** Dá para apagar? Só entradas com campos 1 e 2 iguais a 1 e 3 que não estejam em uso. */
    public boolean deletable(String name) {
        long[] k = kinds.get(name);
        // Names not in kinds give false.
        return k != null && k[0] == 1 && k[1] == 3 && !name.equals(current);
    }

    /** Apaga um mostrador pelo nome curto. */
    public List<byte[]> delete(String name) {
        // Deleting needs a session built without a face, and the checks run from the most general
        // reason to the most specific one. The 11-byte header has the total packet length at
        // offset 6, then a 4-byte prefix and the file name. For example, "abc" gives "abc.bin", 7
        // bytes, and a 22-byte packet.
        need(face == null && s == S.READY, "Leia o relógio primeiro");
        need(names.contains(name), "Esse mostrador não está no relógio");
        need(!name.equals(current),
                "Este é o mostrador em uso. Escolha outro no relógio antes de apagar");
        need(deletable(name),
                "Este mostrador é do relógio e não pode ser apagado pelo app");
        byte[] fn = (name + ".bin").getBytes(Face.UTF8);
        // The name length sits in the single byte at offset 14.
        need(fn.length < 128, "Nome grande demais");
        byte[] data = new byte[11 + 4 + fn.length];
        data[0] = (byte) 0xC1; data[1] = 5; data[2] = 1; data[3] = 1;
        data[5] = 0x16; putIntLe(data, 6, data.length);
        data[11] = 0x08; data[12] = 2; data[13] = 0x12; data[14] = (byte) fn.length;
        System.arraycopy(fn, 0, data, 15, fn.length);
        // RELIST checks that this name has gone from the new list.
        target = name;
        return ask(data, S.DELETE);
    }

    /** O aparelho está ocupado apagando? */
    public boolean deleting() { return s == S.DELETE || s == S.RELIST; }

    /** Uma operação do relógio está em curso? */
    public boolean busy() {
        return s != S.IDLE && s != S.READY
                && s != S.DONE && s != S.FAILED;
    }

    public boolean writing() {
        return s == S.START || s == S.DATA || s == S.TAIL
                || s == S.END || s == S.VERIFY;
    }

    // ====== recepção: cada pacote avança um passo ======

    /** Processa um pacote. Devolve o próximo para enviar, vazio se nada, ou falha. */
    public List<byte[]> receive(byte[] b) {
        // Once s is FAILED, busy() is false, so later packets are ignored until a new check.
        try { return parse(b); } catch (RuntimeException e) { s = S.FAILED; throw e; }
    }

    static final List<byte[]> NONE = Collections.emptyList();

    List<byte[]> parse(byte[] b) {
        if (!busy() || b.length < 2) return NONE;
        int op = b[0] & 0xFF;

        if (op >= 0xD1 && op <= 0xD4) {
            if (op == 0xD1 && s == S.START) {
                need(b.length >= 3 && b[2] == 0, "O relógio recusou o arquivo (código "
                        + (b.length > 2 ? (b[2] & 0xFF) : -1) + ")");
                return window();
            }
            if (op == 0xD2 && (s == S.DATA || s == S.TAIL)) {
                need(b.length >= 3 && b[2] == 0, "O relógio recusou um bloco");
                // An accepted acknowledgement is 11 bytes: the status at offset 2, then two u32
                // values, the byte count at 3 and the CRC at 7.
                need(b.length == 11, "Confirmação desconhecida");
                long acknowledged = Face.u32(b, 3);
                long received = Face.u32(b, 7);
                // Confirmação repetida da posição já aceita: ignora.
                if (acknowledged == acked && acked > 0) return NONE;
                // After the first 3630-byte window, the watch must report 3630 and the same CRC as
                // crcSent. Otherwise the upload stops.
                need(acknowledged == sent && received == crcSent,
                        "Conferência falhou no byte " + acknowledged + ". Envio parado");
                acked = sent;
                return window();
            }
            if (op == 0xD4 && s == S.END) {
                need(b.length >= 3 && b[2] == 0, "O relógio recusou o arquivo final");
                acked = sent;
                return ask(Q_VERIFY, S.VERIFY);
            }
            return NONE;
        }
        // Query replies count only while a query is pending and no upload step is waiting.
        if (query == null || s == S.START || s == S.DATA
                || s == S.TAIL || s == S.END) return NONE;

        if (op == 0xC1) {
            if (b.length < 11) return NONE;
            // resposta de outro comando: ignora
            if ((b[1] & 0x7F) != (query[1] & 0x7F) || b[4] != query[4] || b[5] != query[5]) return NONE;
            long reply = Face.u32(b, 6);
            // The total size is the u32 length at offset 6 plus the 2 trailing CRC bytes, kept
            // between 13 and 4096. The first fragment is copied whole, while continuation
            // fragments drop their 2-byte header.
            need(reply + 2 >= 13 && reply + 2 <= 4096, "Resposta inválida");
            assembly = new byte[(int) reply + 2]; asmLen = 0; add(b, 0);
        } else if (op == 0xC2 || op == 0xC3) {
            if (assembly == null || (b[1] & 0x7F) != (query[1] & 0x7F)) return NONE;
            add(b, 2);
        } else return NONE;

        if (asmLen < assembly.length) return NONE;
        byte[] br = assembly; assembly = null;

        // The last two bytes must equal the CRC, seeded with 0xFFFF, of everything before them.
        // Byte 10 is the status.
        need(crc(br, 0, br.length - 2, 0xFFFF) == Face.u16(br, br.length - 2),
                "Resposta corrompida");
        if (s == S.DELETE) {
            need(br[10] == 0, "O relógio recusou apagar (código " + (br[10] & 0xFF) + ")");
            // After a delete, the list is asked for again, and READY returns only when the name is
            // gone.
            return ask(Q_VERIFY, S.RELIST);
        }
        need(br[10] == 0, "Resposta corrompida");

        // The body between the 11-byte header and the CRC is protobuf.
        Reader r = new Reader(br, 11, br.length - 2);
        if (s == S.DEVICE) {
            // The model and firmware are stored before the checks, so the caller can show them
            // even when a check throws.
            model = r.longField(1);
            firmware = r.longField(2) + "." + r.longField(3) + "." + r.longField(4);
            need(r.longField(1) == 2055, "Este relógio é o modelo " + r.longField(1) + ", não o 2055");
            need(r.longField(2) == 1 && r.longField(3) == 0 && r.longField(4) == 11,
                    "Versão " + r.longField(2) + "." + r.longField(3) + "." + r.longField(4)
                            + " ainda não verificada. Só aceito a 1.0.11");
            need(r.longField(6) == 2, "Chip diferente do esperado");
            return ask(Q_MTU, S.MTU);
        }
        if (s == S.MTU) {
            need(r.longField(2) == 244, "Conexão com pacote de " + r.longField(2) + " bytes; preciso de 244");
            return ask(Q_DIALS, S.DIALS);
        }

        // The list is rebuilt on every list reply. Field 10 repeats once per entry, each entry
        // with its name in field 4.
        names.clear(); kinds.clear();
        for (byte[] g : r.bytesField(10)) {
            Reader gr = new Reader(g, 0, g.length);
            String n = base(gr.stringField(4));
            names.add(n);
            kinds.put(n, new long[]{gr.longField(1), gr.longField(2), gr.longField(3)});
        }
        current = base(r.stringField(14));

        if (s == S.RELIST) {
            // Só volta a READY quando a nova lista mostra que o mostrador sumiu.
            installed = names.size();
            // Free space is field 11 minus fields 12 and 13, the same formula the DIALS step uses.
            free = r.longField(11) - r.longField(12) - r.longField(13);
            need(!names.contains(target), "O relógio respondeu, mas o mostrador continua na lista");
            s = S.READY;
            return NONE;
        }

        boolean present = face != null && names.contains(face.name);
        if (s == S.DIALS) {
            installed = names.size();
            slots = (int) r.longField(18);
            total = r.longField(11);
            free = r.longField(11) - r.longField(12) - r.longField(13);
            need(r.longField(3) == 6 && r.longField(15) == 4, "Formato de mostrador diferente do esperado");
            // A session without a face only reads the watch and stops at READY.
            if (face == null) { s = S.READY; return NONE; }
            need(!present, "Este mostrador já está no relógio. Para reenviar, apague-o em Meu relógio");
            need(installed < slots, "Os " + slots + " espaços estão ocupados. Apague um mostrador em Meu relógio");
            // Rounds up to a whole multiple of 65536. For example, 70000 bytes reserves 131072.
            long alloc = (face.data.length + 65535) / 65536 * 65536L;
            need(r.longField(11) - r.longField(12) - r.longField(13) >= alloc, "Falta espaço no relógio");
            s = S.READY;
            return NONE;
        }
        // The remaining case is the list reply after an upload, where the face must now be listed.
        // active tells whether it became the current one.
        need(present, "O relógio aceitou o envio, mas não listou o mostrador");
        active = current.equals(face.name);
        s = S.DONE;
        return NONE;
    }

    void add(byte[] b, int off) {
        int n = b.length - off;
        // A fragment that would pass the declared length rejects the reply.
        need(asmLen + n <= assembly.length, "Resposta inválida");
        System.arraycopy(b, off, assembly, asmLen, n);
        asmLen += n;
    }

    static String base(String s) {
        // Cuts at the first NUL, then drops ".bin". For example, "abc.bin\0x" becomes "abc".
        int cut = s.indexOf(0);
        if (cut >= 0) s = s.substring(0, cut);
        return s.endsWith(".bin") ? s.substring(0, s.length() - 4) : s;
    }

    /** Marca a pergunta e espera a resposta dela antes de seguir. */
    List<byte[]> ask(byte[] q, S next) {
        // Clearing assembly keeps leftover fragments of an earlier reply from mixing with the new
        // one.
        query = q; assembly = null; s = next;
        return one(q);
    }

    static List<byte[]> one(byte[] b) {
        return Collections.singletonList(b);
    }

    /** Lê uma mensagem em protobuf só até onde precisa. */
    static final class Reader {
        /**
         * Each field number maps to all its values in order of arrival. Varints are kept as Long
         * and length-delimited fields as byte[]. Fixed 32- and 64-bit fields are skipped, and any
         * other wire type throws.
         */
        final Map<Integer, List<Object>> fields = new HashMap<>();
        int pos;

        Reader(byte[] b, int from, int to) {
            for (pos = from; pos < to; ) {
                int key = (int) varint(b, to);
                int number = key >> 3, wire = key & 7;
                final Object value;
                if (wire == 0) {
                    value = varint(b, to);
                } else if (wire == 2) {
                    int len = (int) varint(b, to);
                    need(len >= 0 && pos + len <= to, "Resposta inválida");
                    value = Arrays.copyOfRange(b, pos, pos + len); pos += len;
                } else {
                    need(wire == 5 || wire == 1, "Resposta inválida");
                    pos += wire == 5 ? 4 : 8; continue;
                }
                fields.computeIfAbsent(number, n -> new ArrayList<>()).add(value);
            }
        }

        /**
         * Seven bits per byte, low group first, ending at the first byte whose high bit is clear.
         * For example, AC 02 gives 300. More than ten bytes throws.
         */
        long varint(byte[] b, int to) {
            long v = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                need(pos < to, "Resposta inválida");
                byte x = b[pos++]; v |= (long) (x & 0x7F) << shift;
                if (x >= 0) return v;
            }
            throw new IllegalArgumentException("Resposta inválida");
        }

        long longField(int number) {
            List<Object> v = fields.get(number);
            // Returns the first value, or 0 when the field is absent. A length-delimited value
            // here throws ClassCastException, which receive() turns into FAILED.
            return v == null ? 0 : (Long) v.get(0);
        }

        List<byte[]> bytesField(int number) {
            List<byte[]> out = new ArrayList<>();
            // Returns every occurrence, or an empty list when the field is absent.
            if (fields.get(number) != null)
                for (Object o : fields.get(number)) out.add((byte[]) o);
            return out;
        }

        String stringField(int number) {
            List<byte[]> value = bytesField(number);
            return value.isEmpty() ? "" : new String(value.get(0), Face.UTF8);
        }
    }
}
