/*
 * Runs the capture stages under Robolectric. Before each test it registers an AVC encoder and an
 * AAC encoder whose shadow codec copies input to output unchanged, plus a paced microphone source.
 * Tests then drive a video session, an audio source or the whole FrameRenderer and watch the
 * StreamBuffer and the Listener's recorded states. Because a frame queued into the encoder comes
 * out with the same bytes, a test can queue a known NAL unit and find it again in the buffer.
 * States arrive asynchronously, so tests poll with await or idle the main looper before reading
 * the Listener's lists; videoConfig() and camera() are reused by SrtSessionTest.
 */
package app.camera;

import static com.eldaza.android.stringr.AppTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import camera.FrameRendererBuilder;
import gles.EglContextHolder;

/**
 * The capture stages on the host's MediaCodec and AudioRecord. The host gives an encoder no
 * input surface, so what the GL stage would render is queued into the encoder directly.
 */
@RunWith(RobolectricTestRunner.class)
public class CapturePipelineTest {

    /**
     * Records every callback in arrival order; the lists are synchronized so the test thread's
     * reads and additions from whichever thread delivers a callback do not interfere.
     */
    static class Listener implements CameraConfig.StateCallback {
        final List<CameraConfig.SessionState> video = Collections.synchronizedList(new ArrayList<>());
        final List<CameraConfig.SessionState> audio = Collections.synchronizedList(new ArrayList<>());
        /**
         * Each entry has the form "<id> <phase> <result>", which SrtSessionTest matches exactly.
         */
        final List<String> connections = Collections.synchronizedList(new ArrayList<>());

        /**
         * Returns a new main-looper Handler on each call; anything posted to it runs only when
         * that looper is idled or polled.
         */
        public Handler getHandler() {
            return new Handler(Looper.getMainLooper());
        }

        public void onVideoCaptureStateChanged(CameraConfig.SessionState state) {
            video.add(state);
        }

        public void onAudioCaptureStateChanged(CameraConfig.SessionState state) {
            audio.add(state);
        }

        public void onConnectionStateChanged(int connectionId, CameraConfig.SessionPhase phase, CameraConfig.ResultCode result) {
            connections.add(connectionId + " " + phase + " " + result);
        }

        /**
         * These tests do not check snapshots, so their events are dropped.
         */
        public void onSnapshotStateChanged(Encoder.SnapshotState state, Uri uri, Encoder.SnapshotTarget target) {
        }
    }

    private final Listener listener = new Listener();

    @Before
    public void addDevice() {
        // The video encoder is registered at 1920x1080 and the audio encoder at 48 kHz stereo; the
        // tests then configure 1280x720 video and 44.1 kHz mono audio against them.
        addEncoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080));
        addEncoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2));
        // a microphone delivering silence in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Sleeping 20 ms per read paces the source like a real device, so frames arrive
                // over time; an interrupt ends the sleep and restores the flag, and returning size
                // reports the whole request as read.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /**
     * Registers the encoder twice: in the codec list, where a lookup by MIME type finds it, and in
     * ShadowMediaCodec with 8192-byte input and output buffers and a codec that copies each input
     * into the output. Video encoders also advertise COLOR_FormatSurface.
     */
    public static void addEncoder(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(true);
        if (mime.startsWith("video/")) {
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        // The codec is named after its MIME type, for example "video/avc.encoder".
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime + ".encoder").setIsEncoder(true)
                .setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /**
     * 720p AVC at 30 fps, shared by the video tests here and by SrtSessionTest.
     */
    static VideoConfig videoConfig() {
        VideoConfig config = new VideoConfig();
        config.codec = MediaFormat.MIMETYPE_VIDEO_AVC;
        config.size = new CameraConfig.Size(1280, 720);
        config.fps = 30;
        config.keyFrameInterval = 2;
        config.bitRate = 2_000_000;
        return config;
    }

    /**
     * Camera "0" at the same 1280x720 size as videoConfig(); the streamer tests make this id
     * active.
     */
    static CameraSpec camera() {
        CameraSpec camera = new CameraSpec();
        camera.cameraId = "0";
        camera.videoSize = new CameraConfig.Size(1280, 720);
        return camera;
    }

    @Test
    public void videoEncoderTurnsRenderedFramesIntoKeyFramesInTheBuffer() throws Exception {
        StreamBuffer buffer = new StreamBuffer(50);
        Camera2VideoSession session = new Camera2VideoSession(buffer, listener, null);
        session.primaryCodecSource = new VideoEncoderBuilder().setConfig(videoConfig()).build();
        session.eglHolder = new EglContextHolder(null, EglContextHolder.FLAG_RECORDABLE);
        session.setCameraInfos(Collections.singletonList(new CameraRegistry.CaptureInfo(camera())));
        // The test waits for the stream config to appear in the buffer before touching the codec;
        // by then exactly one STARTED state must have been reported.
        session.configureEncoders();
        await(() -> buffer.getConfig() != null);
        assertEquals(Collections.singletonList(CameraConfig.SessionState.STARTED), listener.video);

        // an IDR slice as the encoder would make it from a rendered frame, without a key flag
        byte[] idr = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
        // The shadow codec copies input to output, so the 8 bytes queued at pts 1000 come out as
        // frame 0 unchanged; the session must file them as video and keep the AVC codec name in
        // the config.
        MediaCodec codec = session.primaryCodecSource.getCodec();
        await(queued(codec, idr, 1_000));
        await(() -> buffer.readFrame(0) != null);
        Frame frame = buffer.readFrame(0);
        assertEquals(Frame.FrameType.VIDEO, frame.getType());
        assertArrayEquals(idr, frame.getBuffer());
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, buffer.getConfig().codecName);

        // output that comes once the config is cleared is dropped, and its buffer goes back to the
        // codec, which takes the next frame into it
        session.releaseOutputs();
        await(queued(codec, idr, 2_000));
        await(queued(codec, idr, 3_000));

        // STOPPED arrives asynchronously, so await polls the listener for it.
        session.stopCapture();
        await(() -> listener.video.contains(CameraConfig.SessionState.STOPPED));
    }

    /**
     * Queues data into input buffer 0 on the first call that finds the codec has given that buffer
     * back; true from then on.
     */
    private static BooleanSupplier queued(MediaCodec codec, byte[] data, long pts) {
        // A one-element array lets the lambda remember success across calls, because it cannot
        // assign a captured local.
        boolean[] done = {false};
        return () -> {
            if (!done[0]) {
                try {
                    ByteBuffer input = codec.getInputBuffer(0);
                    input.clear();
                    input.put(data);
                    // The flags are 0, so no key-frame flag reaches the session and it has only
                    // the bytes to go on.
                    codec.queueInputBuffer(0, 0, data.length, pts, 0);
                    done[0] = true;
                } catch (IllegalStateException held) {
                    // the codec still holds the buffer
                }
            }
            return done[0];
        };
    }

    @Test
    public void cameraSettingsTellFrontFromBackCameras() {
        // One Camera2Settings instance is loaded twice, so the second load must replace the facing
        // read by the first.
        Camera2Settings settings = new Camera2Settings();
        settings.loadCharacteristics(characteristics(CameraCharacteristics.LENS_FACING_BACK), "0");
        assertFalse(settings.isFrontFacing());
        settings.loadCharacteristics(characteristics(CameraCharacteristics.LENS_FACING_FRONT), "1");
        assertTrue(settings.isFrontFacing());
    }

    private static CameraCharacteristics characteristics(int facing) {
        // The shadow characteristics hold only the keys set here: lens facing, flash availability
        // and a maximum digital zoom of 1.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f);
        return characteristics;
    }

    @Test
    public void microphoneIsEncodedToAacFramesWithTheirHeader() throws Exception {
        StreamBuffer buffer = new StreamBuffer(50);
        // 44.1 kHz mono, unlike the 48 kHz stereo encoder registered in addDevice.
        AudioConfig config = new AudioConfig();
        config.sampleRate = 44100;
        config.channelCount = 1;
        config.bitRate = AudioConfig.bitRate(44100, 1, 2);
        // Double-brace initialization: an anonymous subclass calls setConfig in its initializer,
        // before build().
        AudioEncoder encoder = new AudioEncoderBuilder() {{ setConfig(config); }}.build();
        AudioSource source = new AudioSource(buffer, android.media.MediaRecorder.AudioSource.CAMCORDER, null, null,
                encoder, 1, new java.util.HashMap(), -1, listener, null,
                RuntimeEnvironment.getApplication().getSystemService(android.media.AudioManager.class));
        source.start(config);
        // Waiting for three buffered frames guarantees that frame index 1 exists before it is
        // read.
        await(() -> buffer.getBacklog() >= 3);
        assertEquals(Frame.FrameType.AUDIO, buffer.readFrame(1).getType());
        // the host's encoder describes its output as AAC-LC
        assertEquals(2, buffer.getAacHeader().objectType);
        // Stop states are delivered on the main looper, so the looper is idled before the list can
        // hold both STARTED and STOPPED.
        source.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList(CameraConfig.SessionState.STARTED, CameraConfig.SessionState.STOPPED), listener.audio);
    }

    @Test
    public void streamerPausesResumesAndStopsCapture() throws Exception {
        FrameRendererBuilder builder = new FrameRendererBuilder();
        builder.setContext(RuntimeEnvironment.getApplication());
        builder.setStateListener(listener);
        AudioConfig audio = new AudioConfig();
        audio.sampleRate = 44100;
        audio.channelCount = 1;
        audio.bitRate = 88200;
        builder.setAudioConfig(audio);
        builder.setAudioEnabled(true);
        builder.setVideoConfig(videoConfig());
        builder.addCamera(camera());
        builder.setActiveCameraId("0");
        FrameRenderer streamer = builder.build();

        // Audio stops once three frames are buffered, and the backlog must not grow during the
        // next 100 ms; restarting must then add three more, so a paused count of 5 must reach 8.
        streamer.startAudioCapture();
        await(() -> streamer.getSendBacklog() >= 3);
        streamer.stopAudioCapture();
        long paused = streamer.getSendBacklog();
        Thread.sleep(100);
        assertEquals(paused, streamer.getSendBacklog());
        streamer.startAudioCapture();
        await(() -> streamer.getSendBacklog() >= paused + 3);

        // the host has no encoder input surface, so the camera cannot be drawn into it
        streamer.startVideoCapture();
        await(() -> listener.video.contains(CameraConfig.SessionState.STOPPED));
        assertEquals(CameraConfig.SessionState.FAILED, listener.video.get(0));

        // release ends the second audio run, so after idling the audio list shows two full
        // start/stop cycles.
        streamer.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList(CameraConfig.SessionState.STARTED, CameraConfig.SessionState.STOPPED,
                CameraConfig.SessionState.STARTED, CameraConfig.SessionState.STOPPED), listener.audio);
    }
}
