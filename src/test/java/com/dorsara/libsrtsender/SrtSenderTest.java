package com.dorsara.libsrtsender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.stats.FullStats;

/**
 * SrtSender against Debian's srt-live-transmit listening on this machine. The library loads into one
 * class loader only, so every test that streams runs in the same Robolectric sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class SrtSenderTest {
    public static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    private static final byte[] AUD = {0, 0, 0, 1, 9, (byte) 0xf0, 0, 0, 0, 1};

    private final SrtSender sender = new SrtSender();
    private final int[] result = {0};
    private Process listener;

    @After
    public void tearDown() {
        sender.unregister(1);
        sender.srtCleanup();
        if (listener != null) {
            listener.destroy();
        }
    }

    @Test
    public void sendsAudioAndVideoAsMpegTs() throws Exception {
        DatagramSocket forwarded = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        forwarded.setSoTimeout(5000);
        int port = freePort();
        listener = startListener(port, "", "udp://" + HOST + ":" + forwarded.getLocalPort());
        sender.srtStartup();
        sender.register(1, 1, false, null, 0, 120, 0, "stream-1", 0, 5000);
        assertEquals(0, sender.srtConnect(1, 1316, HOST, port, result));
        assertEquals(0, sender.sendPatPmt(1, 27, 15, result));

        List<byte[]> video = new ArrayList<>();
        List<byte[]> audio = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            byte[] prefix = i == 0 ? concat(AUD, new byte[] {0x67, 66, 0, 30, 0, 0, 0, 1, 0x68, (byte) 0xce, 0, 0, 0, 1}) : AUD;
            byte[] frame = concat(new byte[] {0, 0, 0, 1, (byte) (i == 0 ? 0x65 : 0x41)}, pattern(400 + 200 * i, i));
            assertEquals(0, sender.sendVideoFrame(1, 27, prefix, i * 33333L, 1000000, frame, i == 0, result));
            video.add(concat(prefix, Arrays.copyOfRange(frame, 4, frame.length)));
            byte[] aac = pattern(90 + i, 7 * i);
            assertEquals(0, sender.sendAacFrame(1, 2, 4, 1, i * 23220L, 1000000, aac, false, result));
            audio.add(aac);
        }
        // srt-live-transmit forwards each SRT message as one datagram; the last frame ends the stream
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        while (!endsWith(received.toByteArray(), audio.get(2))) {
            forwarded.receive(packet);
            received.write(packet.getData(), 0, packet.getLength());
        }
        forwarded.close();

        FullStats stats = new FullStats();
        assertEquals(0, sender.getSrtStats(1, stats));
        assertTrue(stats.c >= 7 && stats.p >= received.size()); // pktSentTotal, byteSentTotal
        assertEquals(1500, stats.f0); // byteMSS
        assertEquals(0, sender.srtClose(1));

        Ts ts = new Ts(received.toByteArray());
        byte[] pat = ts.pes.get(0).get(0);
        int pmtPid = (pat[10] & 0x1f) << 8 | pat[11] & 0xff;
        byte[] pmt = ts.pes.get(pmtPid).get(0);
        assertEquals(0x1000, pmtPid);
        assertEquals(0x100, (pmt[8] & 0x1f) << 8 | pmt[9] & 0xff); // PCR PID
        assertArrayEquals(new byte[] {27, (byte) 0xe1, 0, (byte) 0xf0, 0, 15, (byte) 0xe1, 1, (byte) 0xf0, 0},
                Arrays.copyOfRange(pmt, 12, 22));
        List<byte[]> videoPes = ts.pes.get(0x100);
        List<byte[]> audioPes = ts.pes.get(0x101);
        assertEquals(3, videoPes.size());
        assertEquals(3, audioPes.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(video.get(i), payload(videoPes.get(i), 0xe0, 90000 + i * 33333L * 90000 / 1000000));
            byte[] adts = payload(audioPes.get(i), 0xc0, 90000 + i * 23220L * 90000 / 1000000);
            // ADTS: MPEG-4 AAC LC, 44.1 kHz (index 4), mono, frame length with the 7-byte header
            assertEquals(0xfff1, (adts[0] & 0xff) << 8 | adts[1] & 0xff);
            assertEquals(0x50, adts[2] & 0xff);
            assertEquals(7 + audio.get(i).length, (adts[3] & 3) << 11 | (adts[4] & 0xff) << 3 | (adts[5] & 0xff) >> 5);
            assertArrayEquals(audio.get(i), Arrays.copyOfRange(adts, 7, adts.length));
        }
    }

    /** PES header checks (stream id, PTS), then its payload. */
    public static byte[] payload(byte[] pes, int streamId, long pts) {
        assertEquals(0x000001, (pes[0] & 0xff) << 16 | (pes[1] & 0xff) << 8 | pes[2] & 0xff);
        assertEquals(streamId, pes[3] & 0xff);
        long decoded = (pes[9] & 0x0eL) << 29 | (pes[10] & 0xffL) << 22 | (pes[11] & 0xfeL) << 14
                | (pes[12] & 0xffL) << 7 | (pes[13] & 0xffL) >> 1;
        assertEquals(pts, decoded);
        return Arrays.copyOfRange(pes, 9 + pes[8], pes.length);
    }

    /** A transport stream split per PID: PSI sections (pointer field skipped) and PES packets. */
    public static class Ts {
        public final Map<Integer, List<byte[]>> pes = new HashMap<>();
        final Map<Integer, Integer> counters = new HashMap<>();

        public Ts(byte[] data) {
            assertTrue(data.length > 0 && data.length % 188 == 0);
            Map<Integer, ByteArrayOutputStream> open = new HashMap<>();
            for (int at = 0; at < data.length; at += 188) {
                assertEquals(0x47, data[at]);
                int pid = (data[at + 1] & 0x1f) << 8 | data[at + 2] & 0xff;
                int control = data[at + 3] >> 4 & 3;
                int counter = data[at + 3] & 0xf;
                Integer last = counters.put(pid, counter);
                assertTrue(last == null || counter == (last + 1) % 16);
                int start = at + 4 + (control == 3 ? 1 + (data[at + 4] & 0xff) : 0);
                if ((data[at + 1] & 0x40) != 0) {
                    if (pid == 0 || pid == 0x1000) {
                        start += 1 + data[start];
                    }
                    open.put(pid, new ByteArrayOutputStream());
                    pes.computeIfAbsent(pid, p -> new ArrayList<>()).add(null);
                }
                ByteArrayOutputStream bytes = open.get(pid);
                bytes.write(data, start, at + 188 - start);
                List<byte[]> list = pes.get(pid);
                list.set(list.size() - 1, bytes.toByteArray());
            }
        }
    }

    public static Process startListener(int port, String options, String output) throws Exception {
        Process listener = new ProcessBuilder("srt-live-transmit", "-t:60",
                "srt://:" + port + "?mode=listener" + options, output)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String bound = String.format(":%04X ", port);
        for (int i = 0; i < 100; i++) {
            if (new String(Files.readAllBytes(Paths.get("/proc/net/udp"))).contains(bound)) {
                return listener;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("srt-live-transmit does not listen");
    }

    public static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static byte[] pattern(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 31 + seed);
        }
        return bytes;
    }

    private static boolean endsWith(byte[] data, byte[] end) {
        return data.length >= end.length && Arrays.equals(end, Arrays.copyOfRange(data, data.length - end.length, data.length));
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
