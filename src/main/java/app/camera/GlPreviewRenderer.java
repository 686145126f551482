package app.camera;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import gles.EglContextHolder;
import gles.EglSurfaceBase;
import gles.FullFrameRect;
import gles.Texture2dProgram;
import gles.WindowSurface;

/**
 * The GL stage between a camera and the encoder: the camera writes into cameraTexture, and each
 * new frame is drawn on the render thread to the main surface, the encoder's input surface and
 * the display surface.
 */
abstract class GlPreviewRenderer extends VideoEncoderBase {
    private static final String TAG = "GlPreviewRenderer";

    protected String cameraId;
    protected String physicalCameraId;
    /**
     * Set while no camera is to be opened, so that a closed camera is not reopened.
     */
    protected boolean cameraPending;
    protected CameraRegistry.CaptureInfo captureInfo;

    protected EglContextHolder eglHolder;
    protected HandlerThread renderThread;
    private Handler renderHandler;
    protected EglSurfaceBase mainSurface;
    protected EglSurfaceBase encoderSurface;
    protected EglSurfaceBase displaySurface;
    protected SurfaceTexture cameraTexture;
    protected final float[] transformMatrix = new float[16];
    protected FullFrameRect fullFrame;
    protected int textureId;

    protected CameraConfig.Size inputSize;
    protected CameraConfig.Size encoderSize;
    protected CameraConfig.Size displaySize;
    protected CameraConfig.ViewFit fitMode;
    protected boolean previewMirrorAllowed = true;
    protected int orientationMode = VideoConfig.OrientationMode.DEFAULT;

    GlPreviewRenderer(StreamBuffer streamBuffer, CameraConfig.StateCallback stateCallback, CameraConfig.ErrorCallback errorCallback) {
        super(streamBuffer, stateCallback, errorCallback);
    }

    /**
     * Called on the render thread for each camera frame.
     */
    protected abstract void onNewFrame();

    /**
     * Sets up the encoder to take frames from its input surface, and starts it. eglHolder must
     * exist. The camera frames are then fitted to the encoder size.
     */
    void configureEncoders() {
        MediaFormat format = primaryCodecSource.getFormat();
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        startCodecCallback();
        primaryCodecSource.configure();
        encoderSize = new CameraConfig.Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        inputSize = encoderSize;
        Surface surface = primaryCodecSource.getInputSurface();
        if (surface != null) {
            encoderSurface = new WindowSurface(eglHolder, surface, false);
        }
        primaryCodecSource.start();
        for (CameraRegistry.CaptureInfo info : cameraInfos) {
            AspectRatioCalculator.computeScaling(info, info.scales, inputSize);
            AspectRatioCalculator.computeScaling(info, info.encoderScales, encoderSize);
        }
    }

    /**
     * Creates the main surface, the camera texture and the render thread its frames arrive on.
     * The context is left free for that thread.
     */
    protected void setupInputSurface() {
        mainSurface = new EglSurfaceBase(eglHolder);
        mainSurface.createOffscreenSurface(inputSize.width, inputSize.height);
        mainSurface.makeCurrent();
        fullFrame = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TextureTarget.TEXTURE_EXT));
        textureId = fullFrame.createTextureObject();
        cameraTexture = new SurfaceTexture(textureId);
        eglHolder.makeNothingCurrent();
        renderThread = new HandlerThread("com.example.streamer.render");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        cameraTexture.setOnFrameAvailableListener(texture -> onNewFrame(), renderHandler);
    }

    void setPreviewSurface(Surface surface) {
        if (surface != null) {
            displaySurface = new WindowSurface(eglHolder, surface, false);
        } else {
            logWarning("Null display surface. Preview will be disabled");
        }
    }

    /**
     * Ends the render thread, then frees the texture, the surfaces and the context on it.
     */
    protected void releaseSurfaces() {
        HandlerThread thread = renderThread;
        renderThread = null;
        if (thread == null) {
            releaseGl();
            return;
        }
        renderHandler.post(this::releaseGl);
        thread.quitSafely();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        renderHandler = null;
    }

    private void releaseGl() {
        if (cameraTexture != null) {
            cameraTexture.setOnFrameAvailableListener(null);
            cameraTexture.release();
            cameraTexture = null;
        }
        if (mainSurface != null) {
            mainSurface.makeCurrent();
            if (fullFrame != null) {
                fullFrame.release(true);
                fullFrame = null;
            }
            mainSurface.releaseEglSurface();
            mainSurface = null;
        }
        if (encoderSurface != null) {
            ((WindowSurface) encoderSurface).release();
            encoderSurface = null;
        }
        if (displaySurface != null) {
            ((WindowSurface) displaySurface).release();
            displaySurface = null;
        }
        if (eglHolder != null) {
            eglHolder.release();
            eglHolder = null;
        }
    }

    /**
     * Black frames go to the encoder on the render thread, stamped now.
     */
    @Override
    protected void onBlackFrame() {
        Handler handler = renderHandler;
        if (handler == null) {
            return;
        }
        handler.post(() -> {
            if (isStopping() || encoderSurface == null) {
                return;
            }
            encoderSurface.makeCurrent();
            clearFrame();
            lastBlackFrameNs = System.nanoTime();
            encoderSurface.setPresentationTime(lastBlackFrameNs);
            encoderSurface.swapBuffers();
        });
    }

    @Override
    protected void setVideoOrientation(int viewMode) {
        super.setVideoOrientation(viewMode);
        orientationMode = viewMode;
    }

    @Override
    protected String getCameraId() {
        return cameraId;
    }

    void logCall(String name) {
        Log.v(TAG, name);
    }

    /**
     * True once teardown has begun.
     */
    boolean isStopping() {
        return renderThread == null || eglHolder == null;
    }

    long getFrameTimestamp() {
        return cameraTexture.getTimestamp();
    }

    /**
     * Takes the current frame's time as the start of what is drawn now.
     */
    void resetTimestamps() {
        startNs = getFrameTimestamp();
        if (timestampMapper != null) {
            timestampMapper.advanceClock(startNs);
        }
        lastFrameNs = System.nanoTime();
    }

    /**
     * Overlay passes over the camera picture: gray effects on recorded output, alpha effects
     * and overlays on the display.
     */
    void drawPreview(int width, int height) {
        applyGrayEffects(width, height);
    }

    void drawDisplayPreview(int width, int height) {
        applyEffects(width, height, 1.0f, 1.0f, false);
    }

    void drawPreviewScaled(int width, int height) {
        applyRecordEffects(width, height, 1.0f, 1.0f, false, (float) height / inputSize.height);
    }

    protected boolean isDisplayRotated() {
        return false;
    }

    void startCaptureSession() {
        logWarning("Class doesn't support this function");
    }
}
