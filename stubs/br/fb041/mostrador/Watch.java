/*
 * Stand-in for the watch, a device this machine lacks: it plays the watch's side of the exchange
 * that Session speaks and keeps real state (installed faces with their kinds and size, the face in
 * use, used and total space, slots). WatchGatt carries its packets over Robolectric's Bluetooth.
 * Queries (0xC1, 11-byte header, protobuf body) get replies framed the same way with a CRC-16
 * seeded 0xFFFF, cut into 0xC1/0xC2/0xC3 pieces that fit the connection; an upload is 0xD1 start,
 * 0xD2 blocks acknowledged per window of 15 with the running CRC, and 0xD4 finish, whose CRC must
 * match the data received.
 */
package br.fb041.mostrador;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Watch {
    /** A face on the watch: kind 1/3 is one sent by an app and may be deleted, 1/1 is built in. */
    static final class Dial {
        final String name; final long kind; final byte[] data;
        Dial(String name, long kind, byte[] data) { this.name = name; this.kind = kind; this.data = data; }
        long alloc() { return (data.length + 65535) / 65536 * 65536L; }
    }

    long model = 2055;
    long[] version = {1, 0, 11};
    long total = 8 << 20, system = 1 << 20;
    int slots = 10, mtu = 247;
    final List<Dial> dials = new ArrayList<>();
    String current;

    // upload in progress
    String incoming;
    byte[] buffer;
    int got, crc, window, inWindow;

    Watch() {
        dials.add(new Dial("Classico", 1, new byte[300_000]));
        dials.add(new Dial("Digital", 1, new byte[200_000]));
        current = "Classico";
    }

    Dial dial(String name) {
        for (Dial d : dials) if (d.name.equals(name)) return d;
        return null;
    }

    long used() {
        long n = 0;
        for (Dial d : dials) n += d.alloc();
        return n;
    }

    /** One packet from the phone; returns the packets the watch notifies back. */
    List<byte[]> receive(byte[] p) {
        List<byte[]> out = new ArrayList<>();
        switch (p[0] & 0xFF) {
            case 0xC1: query(p, out); break;
            case 0xD1: start(p, out); break;
            case 0xD2: block(p, out); break;
            case 0xD4: end(p, out); break;
            default: break;
        }
        return out;
    }

    void query(byte[] p, List<byte[]> out) {
        int type = p[5], end = (int) Math.min(Face.u32(p, 6), p.length);
        Session.Reader r = new Session.Reader(p, 11, Math.max(11, end));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status = 0;
        if (type == 0x01) {
            put(body, 1, model);
            for (int i = 0; i < 3; i++) put(body, 2 + i, version[i]);
            put(body, 6, 2);
        } else if (type == 0x22) {
            put(body, 2, mtu - 3);
        } else if (type == 0x16 && r.longField(1) == 2) {
            Dial d = dial(Session.base(r.stringField(2)));
            if (d != null && d.kind == 3 && !d.name.equals(current)) dials.remove(d);
            else status = 1;
        } else if (type == 0x16) {
            for (Dial d : dials) {
                ByteArrayOutputStream e = new ByteArrayOutputStream();
                put(e, 1, 1);
                put(e, 2, d.kind);
                put(e, 3, d.data.length);
                put(e, 4, (d.name + ".bin").getBytes(Face.UTF8));
                put(body, 10, e.toByteArray());
            }
            put(body, 3, 6);
            put(body, 11, total);
            put(body, 12, used());
            put(body, 13, system);
            put(body, 14, (current + ".bin").getBytes(Face.UTF8));
            put(body, 15, 4);
            put(body, 18, slots);
        } else return;
        byte[] b = body.toByteArray(), reply = new byte[11 + b.length + 2];
        reply[0] = (byte) 0xC1; reply[1] = (byte) (p[1] | 0x80); reply[2] = 1; reply[3] = 1; reply[5] = p[5];
        Session.putIntLe(reply, 6, 11 + b.length);
        reply[10] = (byte) status;
        System.arraycopy(b, 0, reply, 11, b.length);
        int c = Session.crc(reply, 0, reply.length - 2, 0xFFFF);
        reply[reply.length - 2] = (byte) c; reply[reply.length - 1] = (byte) (c >> 8);
        // The first piece is sent as is; later pieces carry a 2-byte header, 0xC3 on the last.
        int room = mtu - 3, at = Math.min(room, reply.length);
        out.add(Arrays.copyOf(reply, at));
        while (at < reply.length) {
            int n = Math.min(room - 2, reply.length - at);
            byte[] piece = new byte[n + 2];
            piece[0] = (byte) (at + n == reply.length ? 0xC3 : 0xC2); piece[1] = reply[1];
            System.arraycopy(reply, at, piece, 2, n);
            out.add(piece);
            at += n;
        }
    }

    void start(byte[] p, List<byte[]> out) {
        int size = (int) Face.u32(p, 2), zero = 11;
        while (zero < p.length && p[zero] != 0) zero++;
        String name = Session.base(new String(p, 11, zero - 11, Face.UTF8));
        boolean room = dials.size() < slots && total - used() - system >= (size + 65535) / 65536 * 65536L;
        boolean fine = room && dial(name) == null && size > 0;
        if (fine) {
            incoming = name;
            buffer = new byte[size];
            got = crc = window = inWindow = 0;
        }
        out.add(new byte[] {(byte) 0xD1, 0, (byte) (fine ? 0 : room ? 2 : 1)});
    }

    void block(byte[] p, List<byte[]> out) {
        int n = p.length - 2;
        if (buffer == null || p[1] != (byte) (window * 10 + inWindow) || got + n > buffer.length) {
            buffer = null;
            out.add(new byte[] {(byte) 0xD2, 0, 1});
            return;
        }
        System.arraycopy(p, 2, buffer, got, n);
        crc = Session.crc(p, 2, n, crc);
        got += n;
        if (++inWindow < Session.WIN && got < buffer.length) return;
        window++;
        inWindow = 0;
        byte[] ack = new byte[11];
        ack[0] = (byte) 0xD2;
        Session.putIntLe(ack, 3, got);
        Session.putIntLe(ack, 7, crc);
        out.add(ack);
    }

    void end(byte[] p, List<byte[]> out) {
        boolean fine = buffer != null && got == buffer.length && Face.u32(p, 3) == crc;
        if (fine) {
            dials.add(new Dial(incoming, 3, buffer));
            current = incoming;
        }
        buffer = null;
        out.add(new byte[] {(byte) 0xD4, 0, (byte) (fine ? 0 : 1)});
    }

    static void put(ByteArrayOutputStream b, int field, long v) {
        varint(b, field << 3);
        varint(b, v);
    }

    static void put(ByteArrayOutputStream b, int field, byte[] v) {
        varint(b, field << 3 | 2);
        varint(b, v.length);
        b.write(v, 0, v.length);
    }

    static void varint(ByteArrayOutputStream b, long v) {
        for (; (v & ~0x7FL) != 0; v >>>= 7) b.write((int) (v & 0x7F | 0x80));
        b.write((int) v);
    }
}
