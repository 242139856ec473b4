/*
 * Runs Session against the Watch class in memory as plain JUnit, without Robolectric. It checks
 * the CRC and byte helpers, the check, install, list and delete exchanges, and the refusals
 * Session raises as IllegalArgumentException. talk() shuttles packets until a round brings nothing
 * new. Tests that need a state midway through an exchange call receive by hand or set s and query
 * directly.
 */
package br.fb041.mostrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Session's framing, CRC and parsing rules, talking to the watch stand-in. */
public class SessionTest {
    /**
     * One-frame face named BTD_neon_sess on an all-zero 156 x 184 background, built by Studio from
     * StudioTest's kit and frames; LibraryTest reuses it.
     */
    static Face face() throws Exception {
        return new Face(Studio.build(StudioTest.kit(), "BTD_neon_sess", StudioTest.frames(1, false), 100,
                new int[156 * 184], new Studio.Look(), null).data);
    }

    /** Carries packets both ways until neither side has more to say. */
    static void talk(Session s, Watch w, List<byte[]> out) {
        // Each round hands every packet to the watch and every reply back to the session, and
        // collects what the session answers; the loop only ends once a round yields nothing.
        while (!out.isEmpty()) {
            List<byte[]> next = new ArrayList<>();
            for (byte[] p : out) for (byte[] r : w.receive(p)) next.addAll(s.receive(r));
            out = next;
        }
    }

    /**
     * Only IllegalArgumentException counts as a refusal; fail's AssertionError and any other
     * exception pass through and fail the test.
     */
    static void refused(Runnable r, String why) {
        try {
            r.run();
            fail("aceitou: " + why);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(why));
        }
    }

    @Test public void crcIsCcittChainedAndLittleEndian() {
        byte[] b = "123456789".getBytes();
        assertEquals(0x29B1, Session.crc(b, 0, 9, 0xFFFF));
        assertEquals(0x31C3, Session.crc(b, 0, 9, 0));
        // Seeding with the CRC of the first four bytes and going on over the last five gives the
        // CRC of all nine, so the value can be carried across chunks.
        assertEquals(0x31C3, Session.crc(b, 4, 5, Session.crc(b, 0, 4, 0)));
        byte[] v = new byte[4];
        Session.putIntLe(v, 0, 300);
        // 300 is 0x12C, stored low byte first as 0x2C, 0x01, 0, 0.
        assertTrue(Arrays.equals(new byte[] {0x2C, 1, 0, 0}, v));
        assertEquals(300, new Session.Reader(new byte[] {8, (byte) 0xAC, 2}, 0, 3).longField(1));
        refused(() -> new Session.Reader(new byte[] {11, 0}, 0, 2), "Resposta inválida");
        assertEquals("abc", Session.base("abc.bin\0x"));
    }

    @Test public void checkInstallInWindowsAndVerify() throws Exception {
        Face f = face();
        Session s = new Session(f);
        refused(s::install, "Verifique o relógio primeiro");
        Watch w = new Watch();
        talk(s, w, s.check());
        assertEquals(Session.S.READY, s.s);
        assertEquals(2055, s.model);
        assertEquals(2, s.installed);
        assertEquals(10, s.slots);
        List<byte[]> start = s.install();
        List<byte[]> first = s.receive(w.receive(start.get(0)).get(0));
        // The watch's answer to the first install packet opens a window of WIN data packets of
        // CHUNK + 2 bytes each; the second one carries 1 at index 1.
        assertEquals(Session.WIN, first.size());
        assertEquals(Session.CHUNK + 2, first.get(0).length);
        assertEquals(1, first.get(1)[1]);
        talk(s, w, first);
        assertEquals(Session.S.DONE, s.s);
        assertTrue(s.active);
        assertTrue(Arrays.equals(f.data, w.dial(f.name).data));
        Session again = new Session(f);
        // Once the face is on the watch, a fresh check for it is refused and leaves the session
        // FAILED.
        refused(() -> talk(again, w, again.check()), "Este mostrador já está no relógio");
        assertEquals(Session.S.FAILED, again.s);
    }

    @Test public void longRepliesJoinAndBadOnesFail() throws Exception {
        Watch w = new Watch();
        for (int i = 0; i < 8; i++) w.dials.add(new Watch.Dial("BTD_neon_lista" + i, 3, new byte[10]));
        Session s = new Session(null);
        List<byte[]> ask = s.check();
        talk(s, w, ask);
        // Ten names: the eight added here plus two more, with Classico the one in use.
        assertEquals(10, s.names.size());
        assertEquals("Classico", s.current);
        s.s = Session.S.DIALS;
        s.query = Session.Q_DIALS;
        List<byte[]> reply = w.receive(Session.Q_DIALS);
        assertTrue(reply.size() > 1);
        assertEquals(0xC3, reply.get(reply.size() - 1)[0] & 0xFF);
        byte[] other = reply.get(0).clone();
        other[1] = 0x7F;
        assertTrue(s.receive(other).isEmpty());
        byte[] last = reply.get(reply.size() - 1).clone();
        last[last.length - 1] ^= 1;
        for (int i = 0; i < reply.size() - 1; i++) s.receive(reply.get(i));
        // After all but the last packet, a last one with the low bit of its final byte flipped
        // must make the joined reply fail.
        refused(() -> s.receive(last), "Resposta corrompida");
        assertEquals(Session.S.FAILED, s.s);
    }

    @Test public void uploadStopsOnWrongAckOrRefusal() throws Exception {
        Watch w = new Watch();
        Session s = new Session(face());
        talk(s, w, s.check());
        s.install();
        List<byte[]> window = s.receive(new byte[] {(byte) 0xD1, 0, 0});
        byte[] ack = new byte[11];
        ack[0] = (byte) 0xD2;
        Session.putIntLe(ack, 3, s.sent);
        Session.putIntLe(ack, 7, s.crcSent ^ 1);
        assertEquals(Session.WIN, window.size());
        // An ack of 0xD2 with the right count at offset 3 but a CRC one bit off at offset 7 stops
        // the upload at that byte count.
        refused(() -> s.receive(ack), "Conferência falhou no byte " + s.sent);
        w.slots = 2;
        Session full = new Session(face());
        refused(() -> talk(full, w, full.check()), "Os 2 espaços estão ocupados");
        Session late = new Session(face());
        talk(late, new Watch(), late.check());
        late.install();
        // A 0xD1 reply with a nonzero last byte is a refusal, and that byte is quoted as the code.
        refused(() -> late.receive(new byte[] {(byte) 0xD1, 0, 1}), "O relógio recusou o arquivo (código 1)");
    }

    @Test public void deleteOnlyWhatMayGo() throws Exception {
        Watch w = new Watch();
        w.dials.add(new Watch.Dial("BTD_neon_velho", 3, new byte[70_000]));
        Session s = new Session(null);
        talk(s, w, s.check());
        refused(() -> s.delete("Classico"), "Este é o mostrador em uso");
        refused(() -> s.delete("Digital"), "Este mostrador é do relógio");
        refused(() -> s.delete("nenhum"), "Esse mostrador não está no relógio");
        assertTrue(s.deletable("BTD_neon_velho"));
        long free = s.free;
        talk(s, w, s.delete("BTD_neon_velho"));
        assertEquals(Session.S.READY, s.s);
        assertFalse(s.names.contains("BTD_neon_velho"));
        assertEquals(free + 131072, s.free);
    }
}
