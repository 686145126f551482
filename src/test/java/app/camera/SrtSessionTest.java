/*
 * Runs SrtSession and FrameRenderer against a local srt-live-transmit process, which listens for
 * SRT and forwards the received MPEG-TS over UDP to a socket the test reads. configure() stores
 * H.264 parameter sets and an AAC header in a StreamBuffer, and frames are added the way the
 * encoders would add them: video with start codes, audio as raw AAC. The received bytes are split
 * per PID by Ts and checked with payload(). The second test drives failing connections through the
 * streamer and checks the phase and result pairs its listener receives.
 */
package app.camera;

import static com.eldaza.android.stringr.AppTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import com.dorsara.libsrtsender.SrtSender;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.stats.FullStats;
import camera.FrameRendererBuilder;

/**
 * Sessions sending what the encoders put into the stream buffer to srt-live-transmit on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SrtSessionTest {
    /**
     * The loopback address serves as both the SRT host and the UDP forwarding host.
     */
    public static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    private static final byte[] SPS = {0x67, 66, 0, 30, (byte) 0xda};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] START = {0, 0, 0, 1};
    /**
     * An access unit delimiter with start codes on both sides; each expected video payload begins
     * with it.
     */
    private static final byte[] AUD = {0, 0, 0, 1, 9, (byte) 0xf0, 0, 0, 0, 1};

    /**
     * What the streamer does as a session's host, with a sender of its own.
     */
    static class Host implements SessionHost {
        /**
         * The buffer is configured as soon as the host is created, so a session finds the stream
         * config before any frame.
         */
        final StreamBuffer buffer = configure(new StreamBuffer(200));
        final SrtSender sender = new SrtSender();
        final List<String> states = Collections.synchronizedList(new ArrayList<>());

        public StreamBuffer getStreamBuffer() {
            return buffer;
        }

        public SrtSender getSrtSender() {
            return sender;
        }

        /**
         * Keeps only phase and result, for example "CONNECTED SUCCESS"; each test runs a single
         * session, so the id is not recorded.
         */
        public void onSessionState(int sessionId, CameraConfig.SessionPhase phase, CameraConfig.ResultCode result) {
            states.add(phase + " " + result);
        }
    }

    private Process ingest;

    /**
     * Destroying the listener process after each test frees its port; ingest stays null in a test
     * that fails before starting it.
     */
    @After
    public void stopIngest() {
        if (ingest != null) {
            ingest.destroy();
        }
    }

    /**
     * H.264 parameter sets as the video encoder stores them, and an AAC-LC, 44.1 kHz, mono header.
     */
    static StreamBuffer configure(StreamBuffer buffer) {
        // setConfig stores the parameter sets that each video PES is expected to carry, and the
        // header given to parseAacHeader fixes the ADTS fields checked in the first test.
        StreamBuffer.StreamConfig config = new StreamBuffer.StreamConfig();
        config.codecName = "video/avc";
        config.extraData1 = SPS;
        config.extraData2 = PPS;
        buffer.setConfig(config);
        StreamBuffer.AacHeader aac = new StreamBuffer.AacHeader();
        aac.header = new byte[] {0x12, 0x08};
        buffer.parseAacHeader(aac);
        return buffer;
    }

    /**
     * What the video encoder stores when it starts, which the host's encoder cannot.
     */
    public static void describeStream(FrameRenderer streamer) {
        // Lets streamer tests store the same config in the streamer's own buffer.
        configure(streamer.getStreamBuffer());
    }

    /**
     * Adds a video frame as the encoder does (start code, NAL unit); returns the NAL unit.
     */
    private static byte[] video(StreamBuffer buffer, long pts, int nalHeader, int flags) {
        // 300 bytes of a pattern seeded by the header value, with byte 0 then overwritten by the
        // NAL header itself, for example 0x65 for the key frame.
        byte[] nal = pattern(300, nalHeader);
        nal[0] = (byte) nalHeader;
        // The frame is 4 bytes longer for the start code; the caller gets back the NAL unit alone,
        // which is what the PES payload must end with.
        Frame frame = Frame.createVideo(0, "video/avc", nal.length + 4);
        System.arraycopy(concat(START, nal), 0, frame.getBuffer(), 0, nal.length + 4);
        frame.setPresentationTime(pts);
        frame.setFlags(flags);
        buffer.addFrame(frame);
        return nal;
    }

    private static byte[] audio(StreamBuffer buffer, long pts, int seed) {
        // Sizes run from 40 to 89 bytes with the seed, and every byte equals the seed, so each
        // frame is recognisable in the received stream; seed 60 gives 50 bytes of 60.
        Frame frame = Frame.createAudio(0, 40 + seed % 50);
        Arrays.fill(frame.getBuffer(), (byte) seed);
        frame.setPresentationTime(pts);
        buffer.addFrame(frame);
        return frame.getBuffer();
    }

    private static SrtConfig config(int port) {
        SrtConfig config = new SrtConfig();
        config.host = HOST;
        config.port = port;
        config.latency = 120;
        config.streamId = "stream-1";
        return config;
    }

    @Test
    public void bufferedFramesReachTheIngestAsMpegTsWithPatPmtAndStatsOnTime() throws Exception {
        // The UDP socket that srt-live-transmit forwards to; the 5 s timeout makes a stalled
        // stream fail the test instead of hanging it.
        DatagramSocket forwarded = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        forwarded.setSoTimeout(5000);
        int port = freePort();
        ingest = startListener(port, "", "udp://" + HOST + ":" + forwarded.getLocalPort());
        Host host = new Host();
        // earlier frames are left behind: a session starts at the last key frame
        audio(host.buffer, 900_000, 99);
        byte[] key = video(host.buffer, 1_000_000, 0x65, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        byte[] firstAudio = audio(host.buffer, 1_000_000, 0);
        byte[] delta = video(host.buffer, 1_033_333, 0x41, 0);
        host.sender.srtStartup();
        SrtSession session = new SrtSession(1, host, config(port), null);
        long started = System.nanoTime();
        session.startSession();

        // frames keep coming while the session polls its statistics
        FullStats stats = session.getStats();
        // Poll stamps start from a sentinel 0, and a value is added only when it changes, so each
        // later entry is one new statistics poll.
        List<Long> polls = new ArrayList<>(List.of(0L));
        byte[] lastAudio = null;
        for (int i = 1; i <= 60; i++) {
            // Audio frames are 23,220 µs apart, the length of 1024 samples at 44.1 kHz; 60 of them
            // at 20 ms intervals keep the session running for over a second.
            lastAudio = audio(host.buffer, 1_000_000 + i * 23_220L, i);
            Thread.sleep(20);
            // stats.b is read under the lock the statistics object carries, so the value is never
            // read while it is being updated.
            synchronized (stats.lock) {
                if (stats.b != polls.get(polls.size() - 1)) {
                    polls.add(stats.b); // msTimeStamp
                }
            }
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        // Reads until the last audio frame's bytes appear in the forwarded data, then releases the
        // session and drains whatever arrives within another 300 ms so the stream is complete.
        while (!contains(received.toByteArray(), lastAudio)) {
            forwarded.receive(packet);
            received.write(packet.getData(), 0, packet.getLength());
        }
        session.release();
        // The run time bounds how many PAT sections are allowed below.
        long runMs = (System.nanoTime() - started) / 1_000_000;
        forwarded.setSoTimeout(300);
        try {
            while (true) {
                forwarded.receive(packet);
                received.write(packet.getData(), 0, packet.getLength());
            }
        } catch (SocketTimeoutException drained) {
            forwarded.close();
        }
        host.sender.srtCleanup();

        // One full lifecycle, with every phase reporting SUCCESS, in exactly this order.
        assertEquals(List.of("INITIALIZED SUCCESS", "CONNECTED SUCCESS", "SETUP SUCCESS", "RECORD SUCCESS",
                "DISCONNECTED SUCCESS"), host.states);
        assertTrue(polls.toString(), polls.size() >= 3);
        // 500 ms apart by the session's clock; SRT stamps each poll a little later, by as much as the
        // machine's load delays the call, so its stamps may come closer than that
        for (int i = 2; i < polls.size(); i++) {
            assertTrue(polls.toString(), polls.get(i) - polls.get(i - 1) >= 300);
        }

        Ts ts = new Ts(received.toByteArray());
        int patPmts = ts.pes.get(0).size();
        // PAT sections are counted on PID 0: at least three, and at most one per 100 ms of run
        // time plus two, so a 1500 ms run allows up to 17.
        assertTrue(patPmts + " in " + runMs + " ms", patPmts >= 3 && patPmts <= runMs / 100 + 2);
        byte[] pmt = ts.pes.get(0x1000).get(0);
        assertArrayEquals(new byte[] {27, (byte) 0xe1, 0, (byte) 0xf0, 0, 15, (byte) 0xe1, 1, (byte) 0xf0, 0},
                Arrays.copyOfRange(pmt, 12, 22));
        // frames without SEI carry the parameter sets, behind an access unit delimiter
        byte[] parameterSets = concat(concat(concat(AUD, SPS), concat(START, PPS)), START);
        List<byte[]> videoPes = ts.pes.get(0x100);
        // Only the key frame and the delta frame after it are sent, each as one PES that carries
        // the parameter sets before its NAL unit.
        assertEquals(2, videoPes.size());
        // PTS are in 90 kHz ticks: 1,000,000 µs gives 90000, and the delta frame 33,333 µs later
        // adds 33,333 × 90 / 1000 = 2999 ticks.
        assertArrayEquals(concat(parameterSets, key), payload(videoPes.get(0), 0xe0, 90000));
        assertArrayEquals(concat(parameterSets, delta), payload(videoPes.get(1), 0xe0, 90000 + 33_333L * 90 / 1000));
        List<byte[]> audioPes = ts.pes.get(0x101);
        assertEquals(61, audioPes.size());
        // The first audio PES holds the frame at 1,000,000 µs, so its PTS equals the key frame's
        // 90000; the raw AAC bytes follow a 7-byte ADTS header.
        byte[] adts = payload(audioPes.get(0), 0xc0, 90000);
        // ADTS: MPEG-4 AAC LC, 44.1 kHz (index 4), mono
        assertEquals(0xfff1, (adts[0] & 0xff) << 8 | adts[1] & 0xff);
        assertEquals(0x50, adts[2] & 0xff);
        assertArrayEquals(firstAudio, Arrays.copyOfRange(adts, 7, adts.length));
        // The last loop frame is 60 × 23,220 = 1,393,200 µs past the start, which is 125,388 ticks
        // later.
        adts = payload(audioPes.get(60), 0xc0, 90000 + 60 * 23_220L * 90 / 1000);
        assertArrayEquals(lastAudio, Arrays.copyOfRange(adts, 7, adts.length));
    }

    @Test
    public void refusedConnectionWrongPassphraseAndMissingConfigReachTheStreamersListener() throws Exception {
        CapturePipelineTest.Listener listener = new CapturePipelineTest.Listener();
        FrameRendererBuilder builder = new FrameRendererBuilder();
        builder.setContext(RuntimeEnvironment.getApplication());
        builder.setStateListener(listener);
        builder.setVideoConfig(CapturePipelineTest.videoConfig());
        builder.addCamera(CapturePipelineTest.camera());
        builder.setActiveCameraId("0");
        FrameRenderer streamer = builder.build();
        configure(streamer.getStreamBuffer());

        // Nothing listens on this free port, so the connection must end with CONN_FAIL.
        int refused = streamer.createConnection(config(freePort()));
        await(() -> listener.connections.contains(refused + " DISCONNECTED CONN_FAIL"));

        int port = freePort();
        // The listener requires one passphrase and the caller offers a different one with a
        // 16-byte key length, so the connection must end with AUTH_FAIL; the forwarding port is
        // never read.
        ingest = startListener(port, "&passphrase=the-right-secret", "udp://" + HOST + ":" + freePort());
        SrtConfig config = config(port);
        config.passphrase = "a-wrong-secret";
        config.pbkeyLength = 16;
        int wrongSecret = streamer.createConnection(config);
        await(() -> listener.connections.contains(wrongSecret + " DISCONNECTED AUTH_FAIL"));
        // A null config still reports INITIALIZED before ending with UNKNOWN_FAIL.
        int noConfig = streamer.createConnection(null);
        await(() -> listener.connections.contains(noConfig + " DISCONNECTED UNKNOWN_FAIL"));
        streamer.release();

        // Each connection is awaited before the next starts, so the events come as one
        // INITIALIZED/DISCONNECTED pair per id, in creation order.
        assertEquals(List.of(refused + " INITIALIZED SUCCESS", refused + " DISCONNECTED CONN_FAIL",
                wrongSecret + " INITIALIZED SUCCESS", wrongSecret + " DISCONNECTED AUTH_FAIL",
                noConfig + " INITIALIZED SUCCESS", noConfig + " DISCONNECTED UNKNOWN_FAIL"), listener.connections);
    }

    /**
     * Tries every offset in turn; an empty part matches at offset 0.
     */
    private static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(part, Arrays.copyOfRange(data, i, i + part.length))) {
                return true;
            }
        }
        return false;
    }

    /** PES header checks (stream id, PTS), then its payload. */
    private static byte[] payload(byte[] pes, int streamId, long pts) {
        // Checks the 0x000001 prefix and the stream id, then rebuilds the 33-bit PTS from bytes 9
        // to 13, skipping the marker bits: 3 bits from byte 9, 15 from bytes 10 and 11, and 15
        // from bytes 12 and 13.
        assertEquals(0x000001, (pes[0] & 0xff) << 16 | (pes[1] & 0xff) << 8 | pes[2] & 0xff);
        assertEquals(streamId, pes[3] & 0xff);
        long decoded = (pes[9] & 0x0eL) << 29 | (pes[10] & 0xffL) << 22 | (pes[11] & 0xfeL) << 14
                | (pes[12] & 0xffL) << 7 | (pes[13] & 0xffL) >> 1;
        assertEquals(pts, decoded);
        // The payload starts after the 9 fixed header bytes plus the header length held in byte 8.
        return Arrays.copyOfRange(pes, 9 + pes[8], pes.length);
    }

    /** A transport stream split per PID: PSI sections (pointer field skipped) and PES packets. */
    private static class Ts {
        public final Map<Integer, List<byte[]>> pes = new HashMap<>();
        final Map<Integer, Integer> counters = new HashMap<>();

        public Ts(byte[] data) {
            // The data must be whole 188-byte packets, each starting with the sync byte 0x47.
            assertTrue(data.length > 0 && data.length % 188 == 0);
            Map<Integer, ByteArrayOutputStream> open = new HashMap<>();
            for (int at = 0; at < data.length; at += 188) {
                assertEquals(0x47, data[at]);
                // The 13-bit PID comes from bytes 1 and 2; byte 3 holds the adaptation field
                // control in bits 5 and 4 and the continuity counter in its low four bits.
                int pid = (data[at + 1] & 0x1f) << 8 | data[at + 2] & 0xff;
                int control = data[at + 3] >> 4 & 3;
                int counter = data[at + 3] & 0xf;
                Integer last = counters.put(pid, counter);
                // Counters must step by one per PID and wrap after 15, so 15 is followed by 0; a
                // repeated or skipped packet fails here.
                assertTrue(last == null || counter == (last + 1) % 16);
                // Control value 3 means an adaptation field comes before the payload, so its
                // length byte plus that many bytes are skipped.
                int start = at + 4 + (control == 3 ? 1 + (data[at + 4] & 0xff) : 0);
                // The payload_unit_start bit opens a new unit: sections on PID 0 and 0x1000 first
                // skip their pointer field, and a placeholder entry is added for the lines below
                // to fill; a PID's first packet must start a unit, because bytes are collected
                // only into an opened stream.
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
                // The last entry is replaced after every packet, so each list always holds
                // complete copies of all units so far.
                list.set(list.size() - 1, bytes.toByteArray());
            }
        }
    }

    /**
     * Starts srt-live-transmit as an SRT listener on port, with extra URI options such as a
     * passphrase, sending to output, and discards its console output. It then polls /proc/net/udp
     * up to 100 times, 50 ms apart, until the port is bound.
     */
    public static Process startListener(int port, String options, String output) throws Exception {
        Process listener = new ProcessBuilder("srt-live-transmit", "-t:60",
                "srt://:" + port + "?mode=listener" + options, output)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // /proc/net/udp writes ports as four upper-case hex digits after a colon, so port 5000
        // appears as ":1388 ".
        String bound = String.format(":%04X ", port);
        for (int i = 0; i < 100; i++) {
            if (new String(Files.readAllBytes(Paths.get("/proc/net/udp"))).contains(bound)) {
                return listener;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("srt-live-transmit does not listen");
    }

    /**
     * Binds an ephemeral UDP port, closes it and returns its number for the test to use.
     */
    public static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Byte i is i × 31 + seed, truncated to 8 bits.
     */
    private static byte[] pattern(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 31 + seed);
        }
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
