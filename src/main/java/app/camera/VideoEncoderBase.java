/*
 * Base class for camera capture sources that feed MediaCodec video encoders and collect their
 * output. The constructor starts an encoder HandlerThread and a record HandlerThread.
 * CodecCallback instances bound to those threads copy each encoded buffer into a Frame with a
 * rebased timestamp and add it to a StreamBuffer. A format change first stores codec config
 * (SPS/PPS, or VPS/SPS/PPS for HEVC) in that StreamBuffer, and frames that arrive before any
 * config exists are dropped. State changes are posted to the state listener's Handler, and the
 * class also keeps overlay and effect lists, a black-frame timer and pending snapshot data for
 * subclasses that drive the camera.
 */
package app.camera;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import gles.EglContextHolder;
import gles.EglSurfaceBase;
import gles.WindowSurface;

abstract class VideoEncoderBase {
    private static final String TAG = "VideoListener";
    protected CameraConfig.StateCallback stateListener;
    protected CameraConfig.Size inputCallback;
    protected CameraConfig.Size videoSize;
    protected Handler cameraHandler;
    protected Handler encoderHandler;
    abstract void startEncoder();
    abstract void stopCapture();

    protected VideoEncoder primaryCodecSource;
    protected VideoEncoder secondaryCodecSource;

    protected HandlerThread encoderThread;
    protected Handler recordHandler;
    protected HandlerThread recordThread;
    protected HandlerThread cameraThread;

    protected CameraConfig.Size captureSize;
    protected CodecListener codecListener;

    protected WindowSurface fpsRangeHandler;

    private Timer blackFrameTimer;
    private long ptsOffset;
    protected long lastBlackFrameNs;

    /**
     * Its contents are not read here; createOverlays adds one overlay for each entry.
     */
    protected final List pendingBuffers = new ArrayList<>();

    protected StreamBuffer recordBuffer;
    protected CodecCallback encoderCallback;
    protected CodecCallback recordCallback;

    protected List<CameraRegistry.CaptureInfo> cameraInfos;
    protected List effectList;
    protected List effects;

    protected float scaleX;
    protected float scaleY;
    protected int rotation;

    protected WindowSurface overlayListenerB;
    protected render.OverlayListener overlayListener;

    /**
     * setEffects replaces this with a newly built map.
     */
    protected HashMap effectMap = new HashMap();

    protected CaptureSettings captureSettings = new CaptureSettings();
    protected Map<String, Float> zoomByCamera = new HashMap<>();

    protected final List overlays = new ArrayList<>();

    protected int videoOrientation;
    protected StreamBuffer streamBuffer;
    protected MediaFormat outputFormat;
    protected OutputStream pendingStream;
    protected Uri pendingUri;
    protected Encoder.SnapshotTarget pendingMode;
    protected boolean pendingSend;
    protected CameraConfig.SessionState captureState;

    /**
     * When set, encoded frames carry its SEI data, and the SPS or VPS is passed through it before
     * being stored.
     */
    protected SeiGenerator timestampMapper;
    protected Context context;
    protected Surface outputSurface;

    protected CameraConfig.ErrorCallback captureListener;

    protected boolean mirrored = false;
    protected boolean mirrorAllowed = true;

    protected long startNs;
    protected long lastFrameNs;

    protected boolean blackFrameActive;

    protected boolean flushing;

    protected EglContextHolder eglContextHolder;

    /**
     * Both codec HandlerThreads start here, so each instance needs releaseCodecs or
     * stopEncoderThreads to end them. A null streamBuffer is rejected because the primary callback
     * writes every frame into it.
     */
    VideoEncoderBase(StreamBuffer streamBuffer, CameraConfig.StateCallback stateListener, CameraConfig.ErrorCallback errorCallback) {
        if (streamBuffer == null) {
            throw new IllegalArgumentException();
        }
        this.streamBuffer = streamBuffer;
        this.stateListener = stateListener;
        captureState = CameraConfig.SessionState.STOPPED;
        encoderThread = new HandlerThread("com.example.streamer.videoencoder");
        encoderThread.start();
        encoderHandler = new Handler(encoderThread.getLooper());
        recordThread = new HandlerThread("com.example.streamer.videoencoder_record");
        recordThread.start();
        recordHandler = new Handler(recordThread.getLooper());
        // formatCallback is an instance field initializer, which Java runs before the constructor
        // body, so it is already non-null here. The record callback is created later, in
        // attachSources.
        encoderCallback = new CodecCallback(this.streamBuffer, formatCallback);
    }

    void toggleTorch() {
        CameraConfig.log(null, CameraConfig.LogLevel.Severity.WARN, TAG, "Class doesn't support this function");
    }

    /**
     * Only the first listener is kept until clearCodecListener or releaseOutputs resets it. If a
     * format was already reported, it is delivered at once, so a listener added late still learns
     * the format.
     */
    protected void setCodecListener(CodecListener codecListener) {
        if (this.codecListener == null) {
            this.codecListener = codecListener;
            if (outputFormat != null) {
                codecListener.onFormatAvailable(outputFormat);
            }
        }
    }

    protected void clearCodecListener() {
        codecListener = null;
    }

    protected void setCaptureSettings(CaptureSettings captureSettings) {
        if (captureSettings != null) {
            this.captureSettings = captureSettings;
        }
    }

    /**
     * primaryCodecSource must be set before this call; every callback then runs on the encoder
     * thread.
     */
    protected void startCodecCallback() {
        primaryCodecSource.getCodec().setCallback(encoderCallback, encoderHandler);
    }

    protected static final byte[] START_CODE =
            new byte[]{0, 0, 0, 1};

    /**
     * Rebases codec timestamps onto the monotonic clock in microseconds while keeping the codec's
     * frame spacing. Example: with last 1,000,000 and new 1,033,333, the base grows by 33,333. A
     * jump to 2,000,000 exceeds 250,000 µs, so the base restarts at System.nanoTime()/1000. The
     * first frame also anchors the base, because ptsBase starts at 0.
     */
    protected void updateTimestamp(long presentationTimeUs, TimestampState timestamp) {
        long diff = presentationTimeUs - timestamp.lastPts;
        if (timestamp.ptsBase == 0 || Math.abs(diff) > 250_000) {
            timestamp.ptsBase = System.nanoTime() / 1000;
            diff = 0;
        }
        timestamp.ptsBase += diff;
        timestamp.lastPts = presentationTimeUs;
    }

    class CodecCallback extends MediaCodec.Callback {

        /**
         * Each callback keeps its own timestamp base and frame counter, so the primary and record
         * streams are timed and numbered independently.
         */
        private final TimestampState timestamp = new TimestampState();
        private final StreamBuffer codecSource;
        private long frameCounter = 1;
        private FormatListener formatListener;

        CodecCallback(StreamBuffer codecSource, FormatListener formatListener) {
            this.codecSource = codecSource;
            this.formatListener = formatListener;
        }

        void setFormatListener(FormatListener formatListener) {
            this.formatListener = formatListener;
        }

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // presently don't use this method
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            try {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // Limits the buffer to the valid payload, so the start-code search and the copy
                // see only this frame.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);

                // Codec-config buffers are not turned into frames; configuration arrives through
                // onOutputFormatChanged instead.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // The payload must begin with the 4-byte start code. Any other result becomes
                    // a plain Exception, which the catch below treats as FAILED.
                    if (ByteUtils.findStartCode(buffer, START_CODE) != 0) {
                        throw new Exception();
                    }
                    // Without a config (none yet, or cleared by releaseOutputs), the frame is
                    // released and dropped.
                    if (codecSource.getConfig() == null) {
                        logInfo("Skip late video frame");
                        codec.releaseOutputBuffer(index, false);
                        return;
                    }
                    Frame frame;
                    if (timestampMapper != null) {
                        frame = Frame.createVideoWithExtraData(frameCounter++, codecSource.getConfig().codecName, info.size,
                                timestampMapper.getSei(info.presentationTimeUs));
                    } else {
                        frame = Frame.createVideo(frameCounter++, codecSource.getConfig().codecName, info.size);
                    }

                    // Copies the whole payload, including the start code.
                    buffer.get(frame.getBuffer(), 0, info.size);

                    updateTimestamp(info.presentationTimeUs, timestamp);
                    // The stored time is the rebased base plus ptsOffset.
                    frame.setPresentationTime(timestamp.ptsBase + ptsOffset);
                    frame.setFlags(info.flags);
                    codecSource.addFrame(frame);
                }
                // false releases the buffer without rendering it to a surface; this must come
                // after the copy, because the buffer cannot be read once released.
                codec.releaseOutputBuffer(index, false);
            } catch (Exception e) {
                // A transient CodecException only logs a warning, and an IllegalStateException
                // after codec shutdown only logs info. A non-transient CodecException sets
                // ENCODER_FAIL, and any other exception sets FAILED.
                boolean failure = true;
                CameraConfig.SessionState state = CameraConfig.SessionState.FAILED;
                if (e instanceof MediaCodec.CodecException) {
                    state = CameraConfig.SessionState.ENCODER_FAIL;
                    failure = !((MediaCodec.CodecException) e).isTransient();
                    if (!failure) {
                        logWarning("MediaCodec resources are temporarily unavailable");
                    }
                } else if (e instanceof IllegalStateException) {
                    failure = false;
                    logInfo("Skipping output buffer after MediaCodec shutdown");
                }
                if (failure) {
                    logError(Log.getStackTraceString(e));
                    setCaptureState(state);
                }
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            String msg = "onError";
            logError(msg);
            // Transient errors leave the state unchanged.
            if (e.isTransient()) {
                logWarning("MediaCodec resources are temporarily unavailable");
            } else {
                logError(Log.getStackTraceString(e));
                setCaptureState(CameraConfig.SessionState.ENCODER_FAIL);
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            // The config is stored before listeners hear of the format. Once attachSources has set
            // a record callback, the primary callback's formatListener is null, so only the record
            // callback forwards format changes.
            configureCodecParams(format, codecSource);
            if (formatListener != null) {
                formatListener.onFormat(format);
            }
        }
    }

    /**
     * Shared by both callbacks; it routes format changes to onFormatChanged.
     */
    private final FormatListener formatCallback = new FormatListener() {
        @Override
        void onFormat(MediaFormat format) {
            onFormatChanged(format);
        }
    };

    /**
     * The format is cached even when no listener is set, so setCodecListener can replay it later.
     */
    protected void onFormatChanged(MediaFormat format) {
        if (codecListener != null) {
            codecListener.onFormatAvailable(format);
        }
        outputFormat = format;
    }

    abstract void openCamera(Context context, String id, String physicalId, VideoEncoder videoEncoder);

    void switchCamera(String id, String physicalId) {
        logWarning("Class doesn't support this function");
    }

    protected void setCameraInfos(List cameraInfos) {
        this.cameraInfos = cameraInfos;
    }

    protected void onEffectChanged(CameraConfig.LogLevel effects) {

    }

    protected void setEffects(List effects) {
        this.effects = effects;
        Set keys = effectMap.keySet();
        HashMap newMap = new HashMap();
        if (this.effects != null) {
            effectList = new ArrayList<>(this.effects.size());
            Iterator iterator = effects.iterator();
            if (iterator.hasNext()) {
                throw null;
            }
        }
        for (String key : (Set<String>) keys) {
            VideoRendererBase renderer = (VideoRendererBase) effectMap.get(key);
        }
        effectMap = newMap;
    }

    protected void setVideoOrientation(int viewMode) {
        this.videoOrientation = viewMode;
    }

    protected void setOutputSurface(Surface surface) {
        outputSurface = surface;
    }

    protected void setTimestampMapper(SeiGenerator timestampMapper) {
        this.timestampMapper = timestampMapper;
    }

    protected void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    protected void setRotation(int rotation) {
        this.rotation = rotation;
    }

    protected void setCaptureListener(CameraConfig.ErrorCallback captureListener) {
        this.captureListener = captureListener;
    }

    public void setFpsRange(CameraConfig.FpsRange fpsRange) {
        logInfo("Fps range is not supported");
    }

    void applyCaptureSettings() {
        logInfo("Focus is not supported");
    }

    /**
     * In ROTATED mode, a portraitScaleY of 1 sets scaleW to 1/portraitScaleX, but only at rotation
     * 0; any other portraitScaleY becomes scaleH. In other modes, a landscapeScaleX of 1.25 gives
     * scaleH 0.8. Front cameras mirror with the default fields (mirrorAllowed true, mirrored
     * false), and setting mirrored to true turns that off. Back cameras never mirror.
     */
    protected FrameScale computeScale(CameraRegistry.CaptureInfo captureInfo, boolean frontFacing) {
        float scaleW = 1;
        float scaleH = 1;
        if (videoOrientation == FrameRenderer.OrientationMode.ROTATED) {
            if (captureInfo.scales.portraitScaleY == 1) {
                if (rotation == 0) {
                    scaleW = 1/ captureInfo.scales.portraitScaleX;
                }
            } else {
                scaleH = captureInfo.scales.portraitScaleY;
            }
        } else {
            if (captureInfo.scales.landscapeScaleX != 1) {
                scaleH = 1/ captureInfo.scales.landscapeScaleX;
            }
        }
        boolean mirror = frontFacing && (mirrorAllowed != mirrored);
        return new FrameScale(scaleW, scaleH, mirror);
    }

    /**
     * Repeated states are ignored. The new state is stored even with no listener, but it is
     * reported only when the listener has a Handler, and then asynchronously on that Handler's
     * thread. This method is also reached from the encoder threads.
     */
    protected void setCaptureState(CameraConfig.SessionState newState) {
        if (newState == this.captureState) {
            return;
        }
        this.captureState = newState;

        if (stateListener == null) {
            return;
        }
        Handler listenerHandler = stateListener.getHandler();
        if (listenerHandler == null) {
            return;
        }
        listenerHandler.post(() -> notifyCaptureState(newState));
    }

    void clearOutputTarget() {
        stateListener = null;
    }

    /**
     * The listener is checked again because clearOutputTarget may run between posting and
     * delivery. After STOPPED is delivered the listener is detached, so later states go
     * unreported.
     */
    private void notifyCaptureState(CameraConfig.SessionState state) {
        if (stateListener != null) {
            stateListener.onVideoCaptureStateChanged(state);
            if (state == CameraConfig.SessionState.STOPPED) {
                clearOutputTarget();
            }
        }
    }

    /**
     * Given both arguments, the primary callback stops forwarding formats and a record callback is
     * created. This must happen before startRecordCallback, which installs recordCallback.
     */
    void attachSources(StreamBuffer recordBuffer, VideoEncoder recordEncoder) {
        this.recordBuffer = recordBuffer;
        this.secondaryCodecSource = recordEncoder;
        if (recordBuffer != null && recordEncoder != null) {
            encoderCallback.setFormatListener(null);
            recordCallback = new CodecCallback(recordBuffer, formatCallback);
        }
    }

    protected void startCameraThread() {
        cameraThread = new HandlerThread("com.example.streamer.camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    /**
     * Any running timer is replaced. The period is 1000/fps ms above 15 fps (30 fps gives 33 ms)
     * and 67 ms otherwise. Timer runs on its own thread, so each tick is posted to the main looper
     * and onBlackFrame runs there.
     */
    protected void startBlackFrameTimer(int fps) {
        if (blackFrameTimer != null) {
            blackFrameTimer.cancel();
        }
        lastBlackFrameNs = 0;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // 1 sec / black frames fps
        int period = fps > 15 ? 1000 / fps : 67;
        blackFrameTimer = new Timer();
        blackFrameTimer.scheduleAtFixedRate(new TimerTask() {
            private void onTick() {
                VideoEncoderBase.this.onBlackFrame();
            }

            @Override
            public void run() {
                mainHandler.post(() -> onTick());
            }
        }, period, period);
        logInfo("Start black frame timer");
    }

    protected void onBlackFrame() {
    }

    protected void startRecordCallback() {
        if (secondaryCodecSource == null) {
            return;
        }
        // Record output callbacks run on the record thread, separate from the primary encoder
        // thread.
        secondaryCodecSource.getCodec().setCallback(recordCallback, recordHandler);
    }

    protected void setCaptureSize(CameraConfig.Size captureSize) {
        this.captureSize = captureSize;
    }

    protected void onTimestamp(long timestamp) {
    }

    protected abstract String getCameraId();

    /**
     * Builds the StreamConfig that lets onOutputBufferAvailable accept frames, then reports
     * STARTED. Buffers are duplicated so the format's own positions stay untouched. AVC takes the
     * SPS from csd-0 and the PPS from csd-1. HEVC's csd-0 holds NAL units separated by start
     * codes: the first two are split off in order, and the remainder goes to extraData2. Any other
     * MIME type stores an empty config but still reports STARTED.
     */
    protected void configureCodecParams(MediaFormat format, StreamBuffer codecSource) {
        logInfo(format.toString());

        StreamBuffer.StreamConfig streamConfig = new StreamBuffer.StreamConfig();
        String mime = format.getString(MediaFormat.KEY_MIME);

        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            ByteBuffer csd = format.getByteBuffer("csd-0").duplicate();
            ByteUtils.skipStartCode(csd, START_CODE);
            if (timestampMapper != null) {
                byte[] spsData = timestampMapper.updateSps(csd);
                streamConfig.extraData1 = spsData;
            } else {
                byte[] spsData = new byte[csd.limit() - csd.position()];
                csd.get(spsData, 0, spsData.length);
                streamConfig.extraData1 = spsData;
            }
            csd = format.getByteBuffer("csd-1").duplicate();
            ByteUtils.skipStartCode(csd, START_CODE);
            byte[] ppsData = new byte[csd.limit() - csd.position()];
            csd.get(ppsData, 0, ppsData.length);
            streamConfig.extraData2 = ppsData;
            streamConfig.codecName = MediaFormat.MIMETYPE_VIDEO_AVC;
        } else if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)) {
            ByteBuffer hvc = format.getByteBuffer("csd-0").duplicate();
            ByteUtils.skipStartCode(hvc, START_CODE);
            if (timestampMapper != null) {
                byte[] vps = readNalUnit(hvc);
                byte[] vpsData = timestampMapper.updateVps(vps);
                streamConfig.extraData0 = vpsData;
            } else {
                streamConfig.extraData0 = readNalUnit(hvc);
            }
            streamConfig.extraData1 = readNalUnit(hvc);
            byte[] hvcData = new byte[hvc.limit() - hvc.position()];
            hvc.get(hvcData, 0, hvcData.length);
            streamConfig.extraData2 = hvcData;
            streamConfig.codecName = MediaFormat.MIMETYPE_VIDEO_HEVC;
        }
        codecSource.setConfig(streamConfig);
        setCaptureState(CameraConfig.SessionState.STARTED);
    }

    /**
     * Returns the bytes from the current position up to the next start code, then moves past that
     * code. At position 0 with the next code at 24, it returns 24 bytes and leaves the position at
     * 28.
     */
    private byte[] readNalUnit(ByteBuffer buffer) {
        int limit = ByteUtils.findStartCode(buffer, START_CODE);
        byte[] data = new byte[limit - buffer.position()];
        buffer.get(data, 0, data.length);
        buffer.position(limit + START_CODE.length);
        return data;
    }

    /**
     * Acts only when a snapshot is pending. glFinish waits for queued GL drawing, so the pixels
     * read are complete. The image is written on a new thread, and the pending stream and URI are
     * cleared so each request is served once.
     */
    protected void saveFrame(EglSurfaceBase listener, boolean dropPending) {
        if (!pendingSend) {
            return;
        }
        GLES20.glFinish();
        SnapshotWriter snapshotWriter = new SnapshotWriter(stateListener, listener.getPixels(), null,
                pendingStream, pendingUri, pendingMode, listener.getWidth(), listener.getHeight(), dropPending);
        new Thread(snapshotWriter).start();
        pendingSend = false;
        pendingStream = null;
        pendingUri = null;
    }

    /**
     * Only renderers whose mode has the ALPHA flag run, and they receive the mode bits kept by
     * MODE_MASK.
     */
    protected void applyEffects(int texIn, int texOut, float scaleW, float scaleH, boolean mirror) {
        if (effectList == null) {
            return;
        }
        for (Object o : effectList) {
            VideoRendererBase state = (VideoRendererBase) o;
            int mode = state.getMode();
            if ((mode & OverlayRenderer.Flags.ALPHA) != 0) {
                state.configure(texIn, texOut, scaleW, scaleH, mirror, mode & OverlayRenderer.Flags.MODE_MASK);
            }
        }
    }

    protected void applyRecordEffects(int texIn, int texOut, float scaleW, float scaleH, boolean mirror, float opacity) {
        for (Object o : overlays) {
            WebViewOverlay state = (WebViewOverlay) o;
            // The flag bits come from getOverlayWidth. Only overlays with a ready frame are drawn,
            // and the opacity is set before configure.
            if ((state.getOverlayWidth() & OverlayRenderer.Flags.ALPHA) != 0) {
                if (state.isFrameAvailable()) {
                    state.getOverlayState().volume = opacity;
                    state.getOverlayState().configure(texIn, texOut, scaleW, scaleH, mirror, 0);
                }
            }
        }
    }

    protected void applyGrayEffects(int srcTex, int destTex) {
        if (effectList == null) {
            return;
        }
        for (Object o : effectList) {
            VideoRendererBase state = (VideoRendererBase) o;
            // GRAY renderers run unscaled and unmirrored.
            if ((state.getMode() & OverlayRenderer.Flags.GRAY) != 0) {
                state.configure(srcTex, destTex, 1, 1, false, 0);
            }
        }
    }

    protected void applyRecordAlpha(int srcTex, int destTex, float alpha) {
        for (Object o : overlays) {
            WebViewOverlay state = (WebViewOverlay) o;
            // Uses the same selection as applyRecordEffects but on the GRAY flag, with alpha set
            // before applyGray.
            if ((state.getOverlayWidth() & OverlayRenderer.Flags.GRAY) != 0) {
                if (state.isFrameAvailable()) {
                    state.getOverlayState().volume = alpha;
                    state.getOverlayState().applyGray(srcTex, destTex);
                }
            }
        }
    }

    protected void clearFrame() {
        // Clears to opaque black, and clears the depth buffer too.
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    // Frames arriving within a second before the last black frame are dropped
    protected boolean shouldSkipFrame(long timestampNs) {
        // Once a frame falls outside the window, lastBlackFrameNs resets to 0, and later frames
        // are not checked until a new black-frame time is set. Example: with a black frame at
        // 5.000 s, a frame at 4.500 s gives -500 ms and is skipped. A frame at 5.033 s gives 33
        // ms, so it passes and triggers the reset.
        if (lastBlackFrameNs > 0) {
            long diffMs = TimeUnit.NANOSECONDS.toMillis(timestampNs - lastBlackFrameNs);
            if (-1000 < diffMs && diffMs <= 0) {
                logWarning("Skip frame after black frame: " + lastBlackFrameNs + " > " + timestampNs);
                return true;
            }
            lastBlackFrameNs = 0;
        }
        return false;
    }

    /**
     * quitSafely still runs messages that are already due, and join waits for the thread to end.
     * If that wait is interrupted, the interrupt status is restored, and the fields are cleared
     * either way.
     */
    private void stopCameraThread() {
        if (cameraThread == null) {
            return;
        }
        cameraThread.quitSafely();
        try {
            cameraThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            logCameraStop("Stopped camera HandlerThread");
            cameraThread = null;
            cameraHandler = null;
        }
    }

    protected void stopBlackFrameTimer() {
        if (blackFrameTimer != null) {
            logInfo("Stop black frame timer");
            blackFrameTimer.cancel();
            blackFrameTimer = null;
        }
    }

    protected void logCameraStop(String message) {
    }

    /**
     * Codecs are released before their callback threads are stopped.
     */
    protected void releaseCodecs() {
        if (primaryCodecSource != null) {
            primaryCodecSource.release();
            primaryCodecSource = null;
        }
        if (secondaryCodecSource != null) {
            secondaryCodecSource.release();
            secondaryCodecSource = null;
        }
        stopEncoderThreads();
    }

    protected void stopEncoderThreads() {
        if (encoderThread != null) {
            // quit drops pending messages, unlike the quitSafely used for the camera thread; join
            // then waits for the looper thread to finish.
            encoderThread.quit();
            try {
                encoderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                encoderThread = null;
                encoderHandler = null;
            }
        }
        if (recordThread != null) {
            recordThread.quit();
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                recordThread = null;
                recordHandler = null;
            }
        }
    }

    /**
     * Every overlay is released and the list is emptied, so createOverlays can build it again.
     */
    protected void releaseOverlays() {
        for (Object o : overlays) {
            WebViewOverlay state = (WebViewOverlay) o;
            state.release();
        }
        overlays.clear();
    }

    protected void releaseEffects() {
        if (effectList != null) {
            for (Object o : effectList) {
                VideoRendererBase state = (VideoRendererBase) o;
                // Each renderer gets drawFrame(null) before the list is dropped, and the null list
                // then makes applyEffects and applyGrayEffects return early.
                state.drawFrame(null);
            }
            effectList = null;
        }
    }

    protected void logInfo(String message) {
        CameraConfig.log(null, CameraConfig.LogLevel.Severity.INFO, TAG, message);
    }

    protected void logError(String message) {
        CameraConfig.log(null, CameraConfig.LogLevel.Severity.ERROR, TAG, message);
    }

    protected void logWarning(String message) {
        CameraConfig.log(null, CameraConfig.LogLevel.Severity.WARN, TAG, message);
    }

    /**
     * A null argument keeps the current contents; otherwise the new elements replace them.
     */
    protected void setPendingBuffers(List pendingBuffers) {
        if (pendingBuffers != null) {
            this.pendingBuffers.clear();
            this.pendingBuffers.addAll(pendingBuffers);
        }
    }

    protected void createOverlays() {
        // Builds overlays only when none exist, appending one for each pending buffer.
        if (overlays.isEmpty()) {
            for (Object o : pendingBuffers) {
                addOutput(null, -1);
            }
        }
    }

    protected String getEncoderName() {
        return null;
    }

    private void addOutput(OverlayRenderer.OverlayCallback callback, int index) {
        WebViewOverlay state = new WebViewOverlay(overlayListener);
        // A negative index appends; otherwise the overlay is inserted at that position. show runs
        // only after the overlay is in the list.
        if (index < 0) {
            overlays.add(state);
        } else {
            overlays.add(index, state);
        }
        state.show(context, callback);
    }

    /**
     * Clearing the stream configs makes onOutputBufferAvailable drop frames as late until a new
     * format is stored. The cached format and the listener are cleared as well.
     */
    protected void releaseOutputs() {
        if (streamBuffer != null) {
            streamBuffer.setConfig(null);
        }
        if (recordBuffer != null) {
            recordBuffer.setConfig(null);
        }
        outputFormat = null;
        codecListener = null;
    }

    /**
     * stopCameraThread runs on the main thread, so its join blocks there instead of on the caller.
     */
    protected void postStopCamera() {
        logInfo("stopCameraThread");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> stopCameraThread());
    }

    abstract static class FormatListener {
        abstract void onFormat(MediaFormat format);
    }

    /**
     * ptsBase is in microseconds of the monotonic clock; lastPts is the codec's previous
     * presentation time.
     */
    static class TimestampState {
        long ptsBase, lastPts;
    }

    /**
     * Result of computeScale: the width and height factors and whether to mirror.
     */
    protected static class FrameScale {
        float scaleW;
        float scaleH;
        boolean mirror;

        FrameScale(float scaleW, float scaleH, boolean mirror) {
            this.scaleW = scaleW;
            this.scaleH = scaleH;
            this.mirror = mirror;
        }
    }
}
