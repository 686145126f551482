/*
 * Runs camera video capture through the Android camera2 API and draws each camera frame with GLES
 * to a main surface, an optional encoder surface and an optional display surface. openCamera sets
 * up the GL and encoder surfaces, then posts openCameraDevice to the camera handler. onOpened then
 * creates a capture session on previewSurface, and onReady builds the repeating TEMPLATE_RECORD
 * request. Torch, fps and capture-setting changes call stopRepeating, and the onReady that follows
 * rebuilds the request with the new values. All state is shared under lock, and stopCapture sets
 * stopping, drops the session and posts the device close; onClosed then reports STOPPED.
 */
package app.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.MediaCodec;
import android.opengl.GLES20;
import android.os.Build;
import android.util.ArraySet;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.camera.CameraConfig.ViewFit;
import app.camera.CameraRegistry.CaptureInfo;
import app.camera.CameraRegistry.CaptureInfo.CaptureScales;
import app.camera.VideoConfig.OrientationMode;
import gles.EglContextHolder;
import gles.EglSurfaceBase;
import gles.FullFrameRect;

class Camera2VideoSession extends GlPreviewRenderer implements CropRegionHelper.ZoomCallback {
    /**
     * Set in onOpened and cleared only by closeCameraRunnable; openCameraDevice refuses to open
     * another device while this is non-null.
     */
    private CameraDevice cameraDevice;
    /**
     * Set in onConfigured and cleared before any abort, so onReady can tell a live session from a
     * dropped one.
     */
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    /**
     * When non-null, createRepeatingRequest sends this builder once instead of building a new
     * request, then moves it to requestBuilder.
     */
    private CaptureRequest.Builder pendingRequestBuilder;
    private final Camera2Settings cameraSettings = new Camera2Settings();
    private Surface previewSurface;
    /**
     * True from closeCaptureSession or applyCaptureSettings until the next onReady of the current
     * session; while true, onNewFrame keeps the black-frame timer running and applyCaptureSettings
     * skips a second stopRepeating.
     */
    private boolean paused;
    /**
     * Toggled by toggleTorch and forced off by openCamera when the new camera reports no flash;
     * applied only when the request is rebuilt.
     */
    private int flashMode = CaptureRequest.FLASH_MODE_OFF;
    /**
     * Reloaded from zoomByCamera on each switchCamera, and turned into a crop region only when it
     * is above 1.
     */
    private float zoomRatio = 1f;
    /**
     * Keyed by CaptureInfo id, the joinIds of camera id and physical id; switchCamera copies the
     * matching entry back into captureSettings.
     */
    private final Map<String, CaptureSettings> settingsByCamera = new HashMap<>();
    private final CropRegionHelper zoomHelper = new CropRegionHelper(this);
    /**
     * Guards the camera fields against races between callbacks on cameraHandler and public calls
     * from other threads.
     */
    private final Object lock = new Object();
    /**
     * Once set, onOpened closes any newly opened device, onClosed reports STOPPED instead of
     * reopening, and checkCameraState reports failure without logging.
     */
    private boolean stopping;

    /**
     * Posted to cameraHandler so the close runs after work already queued there; closing the
     * device leads to onClosed, which either finishes the stop or reopens the camera.
     */
    private final Runnable closeCameraRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (cameraDevice != null) {
                    cameraDevice.close();
                }
                cameraDevice = null;
                logInfo("mCloseCameraRunnable done");
            }
        }
    };

    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onClosed(CameraDevice camera) {
            logInfo("onClosed#" + cameraId);
            synchronized (lock) {
                if (stopping) {
                    setCaptureState(CameraConfig.SessionState.STOPPED);
                    postStopCamera();
                } else if (!cameraPending && !openCamera(context, cameraId)) {
                    logError("failed to open camera#" + cameraId);
                    setCaptureState(CameraConfig.SessionState.FAILED);
                }
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            logInfo("onDisconnected#" + cameraId);
            synchronized (lock) {
                // Only reports FAILED; the device is neither closed nor reopened here.
                setCaptureState(CameraConfig.SessionState.FAILED);
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            logInfo("onError, error=" + error);
            synchronized (lock) {
                setCaptureState(CameraConfig.SessionState.FAILED);
            }
        }

        @Override
        public void onOpened(CameraDevice camera) {
            logInfo(String.format("onOpened#%s[%s]",
                    cameraId, physicalCameraId));
            synchronized (lock) {
                // A stop raced ahead of this open, so the device is closed at once rather than
                // stored.
                if (stopping) {
                    camera.close();
                    return;
                }

                cameraDevice = camera;
                try {
                    // Before Android P the session is built from a plain surface list, so the
                    // physical camera id cannot be set on the output.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        List list = new ArrayList();
                        list.add(previewSurface);
                        cameraDevice.createCaptureSession(list, sessionStateCallback, cameraHandler);
                    } else {
                        OutputConfiguration outputConfig =
                                new OutputConfiguration(previewSurface);
                        // The physical camera id is attached to the output only on Android Q and
                        // later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            outputConfig.setPhysicalCameraId(physicalCameraId);
                        }
                        List configs = new ArrayList();
                        configs.add(outputConfig);
                        CodecUtils.warmUp();
                        SessionConfiguration sessionConfig = SessionConfigFactory.createSessionConfig(0,
                                configs,
                                new HandlerExecutor(cameraHandler),
                                sessionStateCallback);

                        cameraDevice.createCaptureSession(sessionConfig);
                    }

                    // Cleared only once the session request went through; a failure leaves it set
                    // and reports FAILED.
                    cameraPending = false;
                } catch (CameraAccessException | IllegalArgumentException error) {
                    logError(Log.getStackTraceString(error));
                    setCaptureState(CameraConfig.SessionState.FAILED);
                }
            }
        }
    };



    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            logInfo("onConfigureFailed");
            synchronized (lock) {
                setCaptureState(CameraConfig.SessionState.FAILED);
            }
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            logInfo("onConfigured");
            synchronized (lock) {
                captureSession = session;
            }
        }

        @Override
        public void onReady(CameraCaptureSession session) {
            logInfo("onReady");
            synchronized (lock) {
                // Skips a session that closeCaptureSession or stopCapture already dropped.
                if (captureSession == session) {
                    // onReady also follows each stopRepeating, so this is where every settings
                    // change gets a rebuilt request.
                    paused = false;
                    createRepeatingRequest();
                } else {
                    logInfo("onReady: skip");
                }
            }
        }
    };

    /**
     * Used when switching cameras: the session is detached before the abort so its late onReady is
     * skipped. The device close is then posted, and onClosed reopens the camera now in cameraId.
     * Callers hold lock.
     */
    private void closeCaptureSession() {
        paused = true;
        CameraCaptureSession session = captureSession;
        captureSession = null;
        abortCaptureSession(session);

        cameraHandler.post(closeCameraRunnable);
    }

    /**
     * Returns true when no request can be sent: stopping, or no handler, device, session or
     * CaptureInfo. During a stop it stays silent, because missing objects are expected then.
     */
    private boolean checkCameraState() {
        boolean failed = stopping || cameraHandler == null
                || cameraDevice == null || captureSession == null
                || captureInfo == null;
        if (!stopping && failed) {
            logError("Video capture not started");
            logError("mCamera2 is null: " + (cameraDevice == null)
                    + ", mCameraHandler is null: " + (cameraHandler == null)
                    + ", mCaptureSession is null: " + (captureSession == null)
                    + ", mInfo is null: " + (captureInfo == null));
        }
        return failed;
    }

    /**
     * Runs from onReady under lock, and each call replaces the repeating request. A fresh builder
     * takes the current captureSettings, captureInfo.fpsRange and flashMode, so all changes made
     * before the stopRepeating show up here.
     */
    private void createRepeatingRequest() {
        if (checkCameraState()) return;

        try {
            if (pendingRequestBuilder != null) {
                pendingRequestBuilder.addTarget(previewSurface);

                captureSession.setRepeatingRequest(pendingRequestBuilder.build(),
                        captureCallback, cameraHandler);
                requestBuilder = pendingRequestBuilder;
                pendingRequestBuilder = null;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    requestBuilder = cameraDevice.createCaptureRequest(
                            CameraDevice.TEMPLATE_RECORD);
                } else {
                    // With a physical camera id on Q and later, the request is created for that
                    // physical id so its settings reach the physical camera.
                    if (null == physicalCameraId) {
                        requestBuilder = cameraDevice.createCaptureRequest(
                                CameraDevice.TEMPLATE_RECORD);
                    } else {
                        ArraySet<String> keys = new ArraySet<>();
                        keys.add(physicalCameraId);
                        requestBuilder = cameraDevice.createCaptureRequest(
                                CameraDevice.TEMPLATE_RECORD,
                                keys);
                    }
                }

                requestBuilder.addTarget(previewSurface);
                cameraSettings.applySettings(requestBuilder, captureSettings, captureInfo.fpsRange, flashMode);

                // The crop is set only when the active array is known, the camera zooms past 1x
                // and the stored ratio is above 1. At ratio 1 the template's own crop is kept.
                if (null != cameraSettings.getActiveArraySize() && cameraSettings.getMaxZoom() > 1.0F && zoomRatio > 1.0f) {
                    zoomHelper.reset(zoomRatio);
                    requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomHelper.computeCropRegion());
                }

                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
            }
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException error) {
            logError(Log.getStackTraceString(error));
            setCaptureState(CameraConfig.SessionState.FAILED);
        }
    }

    /**
     * Passed to setRepeatingRequest but does nothing for each completed frame.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
        }
    };

    /**
     * Synchronized on this, not on lock; abortCaptures drops in-flight captures before close.
     * Errors are only logged, because the caller has already detached the session.
     */
    private synchronized void abortCaptureSession(CameraCaptureSession session) {
        logInfo("abortCaptureSession");
        if (session != null) {
            try {
                session.abortCaptures();
                session.close();
            } catch (CameraAccessException | IllegalStateException error) {
                logError(Log.getStackTraceString(error));
            }

            logInfo("abortCaptureSession done");
        }
    }

    Camera2VideoSession(StreamBuffer buf, CameraConfig.StateCallback onStateChange, CameraConfig.ErrorCallback onError) {
        super(buf, onStateChange, onError);
    }

    @Override
    void stopCapture() {
        synchronized (lock) {
            try {
                stopping = true;
                zoomHelper.stop();
                requestBuilder = null;
                pendingRequestBuilder = null;
                releaseOutputs();
                CameraCaptureSession session = captureSession;
                captureSession = null;
                abortCaptureSession(session);
                releaseOverlays();
                releaseCodecs();
                releaseSurfaces();
                releaseEffects();
                context = null;
                if (cameraDevice == null || cameraHandler == null || renderThread == null) {
                    setCaptureState(CameraConfig.SessionState.STOPPED);
                } else {
                    cameraHandler.post(closeCameraRunnable);
                }
            } catch (Exception e) {
                logError(Log.getStackTraceString(e));
                setCaptureState(CameraConfig.SessionState.STOPPED);
            }
        }
    }

    /**
     * Each camera in cameraInfos gets a new CaptureSettings built from captureSettings, replacing any
     * stored one.
     */
    @Override
    protected void setCameraInfos(List list) {
        super.setCameraInfos(list);

        for (CaptureInfo info : cameraInfos) {
            settingsByCamera.put(info.getId(), new CaptureSettings(captureSettings));
        }
    }

    @Override
    void openCamera(Context context, String id, String physicalId, VideoEncoder encoder) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        if (encoder == null || encoder.getInputSurface() == null) {
            throw new IllegalArgumentException();
        }

        synchronized (lock) {
            try {
                // The camera thread must exist before openCamera posts to cameraHandler, and the
                // EGL context must exist before the encoder and input surfaces are built on it.
                startCameraThread();
                this.context = context;
                primaryCodecSource = encoder;
                eglHolder = new EglContextHolder(null, EglContextHolder.FLAG_RECORDABLE);
                configureEncoders();
                // Creates cameraTexture and previewSurface, which the session later uses as its
                // output.
                setupInputSurface();
                setPreviewSurface(outputSurface);
                createOverlays();
                // Set before openCamera, which matches CaptureInfo by joinIds(id,
                // physicalCameraId).
                physicalCameraId = physicalId;
                if (!openCamera(this.context, id)) {
                    logError("failed to open camera");
                    // Routes a failed lookup or characteristics read into the catch below, which
                    // reports FAILED.
                    throw new Exception();
                }
            } catch(Exception e) {
                logError(Log.getStackTraceString(e));
                setCaptureState(e instanceof  MediaCodec.CodecException ? CameraConfig.SessionState.ENCODER_FAIL : CameraConfig.SessionState.FAILED);
            }
        }
    }

    @Override
    public void setFpsRange(CameraConfig.FpsRange newRange) {
        synchronized (lock) {
            if (checkCameraState()) return;

            try {
                captureInfo.fpsRange = newRange;
                captureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                logError(Log.getStackTraceString(e));
            }
        }
    }

    @Override
    void toggleTorch() {
        synchronized (lock) {
            if (checkCameraState()) return;

            if (cameraSettings.isFlashAvailable()) {
                // Toggle the torch; the repeating request is rebuilt once the session is ready again
                if (flashMode == CaptureRequest.FLASH_MODE_OFF) {
                    flashMode = CaptureRequest.FLASH_MODE_TORCH;
                } else {
                    flashMode = CaptureRequest.FLASH_MODE_OFF;
                }

                try {
                    captureSession.stopRepeating();
                } catch (CameraAccessException | IllegalStateException e) {
                    logError(Log.getStackTraceString(e));
                }
            }
        }
    }

    @Override
    protected void setupInputSurface() {
        super.setupInputSurface();
        previewSurface = new Surface(cameraTexture);
    }

    @Override
    void startEncoder() {
        synchronized (lock) {
            if (!checkCameraState()) {
                startCaptureSession();
            }
        }
    }

    /**
     * Switches to camera id / physicalId. An id that is non-empty but matches no entry in cameraInfos
     * is ignored with no change.
     */
    @Override
    void switchCamera(String id, String physicalId) {
        synchronized (lock) {
            // Rounded up; it sets the black-frame timer rate below.
            int delay = (int)Math.ceil(streamBuffer.getDelayMs());
            // With no current camera there is no device to close, so the new camera is opened
            // directly.
            boolean reopen = (cameraId == null) || cameraId.isEmpty();
            boolean emptyId = (id == null) || id.isEmpty();
            if(emptyId) {
                // An empty id marks the camera as pending, so the device close that follows does
                // not reopen anything in onClosed.
                cameraPending = true;
            } else {
                boolean found = false;

                for (CaptureInfo info : cameraInfos) {
                    if (Objects.equals(info.cameraId, id)
                            && Objects.equals(info.physicalCameraId, physicalId)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    return;
                }
            }

            cameraId = id;
            physicalCameraId = physicalId;
            zoomRatio = 1f;
            // Zoom comes back from zoomByCamera for this camera pair and defaults to 1.
            String key = CaptureInfo.joinIds(id, physicalId);
            if (zoomByCamera.containsKey(key)) {
                zoomRatio = zoomByCamera.get(key);
            }

            zoomHelper.reset(zoomRatio);
            // Copies the new camera's stored settings into captureSettings so the rebuilt request
            // uses them.
            loadSettings(key);

            if (reopen) {
                reopenCamera();
            } else {
                // Closing the session posts the device close, and onClosed then opens the camera
                // now in cameraId.
                closeCaptureSession();
                // The argument is 1000 over the delay: a 40 ms buffer delay gives 25, and a zero
                // delay gives 0.
                startBlackFrameTimer(delay > 0 ? 1000 / delay : 0);
            }
        }
    }

    @Override
    void applyCaptureSettings() {
        synchronized (lock) {
            if (checkCameraState()) return;

            String key = captureInfo.getId();

            CaptureSettings settings = new CaptureSettings(captureSettings);
            settingsByCamera.put(key, settings);

            if (paused) {
                return;
            }

            try {
                paused = true;
                captureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                logError(Log.getStackTraceString(e));
            }
        }
    }

    /**
     * True for a front-facing camera.
     */
    @Override
    protected boolean isDisplayRotated() {
        return cameraSettings.isFrontFacing();
    }

    @Override
    protected void onNewFrame() {
        try {
            if (!cameraPending && !paused) {
                stopBlackFrameTimer();
            }

            if (isStopping()) return;

            drawFrame();
        } catch (Exception e) {
            logError(Log.getStackTraceString(e));
            setCaptureState(CameraConfig.SessionState.FAILED);
        }
    }

    /**
     * Draws one camera frame up to three times. The main surface is drawn at inputSize, the
     * encoder surface at encoderSize and stamped with startNs, and the display surface at
     * displaySize with its own fit and mirroring. The main surface's frame is saved only when
     * flushing or with no display surface; otherwise the display pass saves it.
     */
    private void drawFrame() {
        logCall("drawFrame");
        boolean mirror;
        EglSurfaceBase writeSurface;
        if (this.eglHolder == null) {
            logInfo("Skipping drawFrame after shutdown");
            return;
        } else {
            this.mainSurface.makeCurrent();
            // updateTexImage must come before getTransformMatrix, because the matrix belongs to
            // the frame just latched.
            cameraTexture.updateTexImage();
            this.onTimestamp(getFrameTimestamp());
            cameraTexture.getTransformMatrix(transformMatrix);
            GLES20.glViewport(0, 0, this.inputSize.width, this.inputSize.height);
            this.clearFrame();
            this.applyVideoOrientation(this.captureInfo.scales);
            this.drawPreview(this.inputSize.width, this.inputSize.height);
            this.applyRecordAlpha(this.inputSize.width, this.inputSize.height, 1.0F);
            mirror = this.isDisplayRotated() && this.mirrorAllowed;
            if (this.flushing || this.displaySurface == null) {
                this.saveFrame(this.mainSurface, mirror);
            }

            this.resetTimestamps();
            this.mainSurface.swapBuffers();
            if (this.encoderSurface != null) {
                this.encoderSurface.makeCurrent();
                GLES20.glViewport(0, 0, this.encoderSize.width, this.encoderSize.height);
                this.clearFrame();
                this.applyVideoOrientation(this.captureInfo.encoderScales);
                this.drawPreview(this.encoderSize.width, this.encoderSize.height);
                float heightScale = 1.0F;
                // Example: an input height of 1080 and an encoder height of 720 give a heightScale
                // of 0.667 for the record alpha pass.
                if (this.encoderSize.height != this.inputSize.height) {
                    heightScale = (float)this.encoderSize.height / (float)this.inputSize.height;
                }

                this.applyRecordAlpha(this.encoderSize.width, heightScaleTarget(), heightScale);
                this.encoderSurface.setPresentationTime(this.startNs);
                this.encoderSurface.swapBuffers();
            }

            writeSurface = this.displaySurface;
            if (writeSurface != null && this.displaySize != null) {
                int width = this.displaySize.width;
                int height = this.displaySize.height;
                int offsetY = 0;
                int offsetX = 0;
                if (this.fitMode == ViewFit.FULL_VIEW) {
                    // Scale the viewport so the frame keeps its aspect ratio, centering the overflow
                    CameraConfig.Size frameSize = this.captureInfo.videoSize;
                    float frameAspect = (float)frameSize.width / frameSize.height;
                    float scale;
                    // Example at rotation 0 with a 1920x1080 frame (aspect 1.778). On a 1080x1080
                    // display, scale is 1.778 / 1 = 1.778, so height becomes 1920 with offsetY
                    // -420. On a 1080x2400 display, scale is 1.778 / 2.222 = 0.8, so width becomes
                    // 1350 with offsetX -135.
                    if (this.rotation != 90 && this.rotation != 270) {
                        scale = frameAspect / ((float)height / width);
                    } else {
                        scale = (float)width / height / frameAspect;
                    }

                    double scaleRatio = scale;
                    if (scaleRatio > 1.0) {
                        float viewHeight = height;
                        height = (int)(viewHeight * scale);
                        offsetY = (int)((1.0F - scale) * viewHeight * 0.5);
                    } else {
                        double viewWidth = width;
                        offsetX = (int)(0.5 * ((1.0 - 1.0 / scaleRatio) * viewWidth));
                        width = (int)(viewWidth * 1.0 / scaleRatio);
                    }
                }

                writeSurface.makeCurrent();
                GLES20.glViewport(offsetX, offsetY, width, height);
                // The display pass uses previewMirrorAllowed, separate from the mirrorAllowed flag
                // used for the main and encoder passes.
                boolean flipY = this.isDisplayRotated() && this.previewMirrorAllowed;
                // In FLIP mode the display gets the capture's flipScale; all other modes draw it
                // unscaled.
                if (this.orientationMode == OrientationMode.FLIP) {
                    this.fullFrame.drawScaledY(flipY, this.textureId, this.transformMatrix, this.rotation, this.captureInfo.scales.flipScale);
                } else {
                    this.fullFrame.drawScaledY(flipY, this.textureId, this.transformMatrix, this.rotation, 1.0F);
                }

                this.saveFrame(writeSurface, mirror);
                this.drawDisplayPreview(width, height);
                this.drawPreviewScaled(width, height);
                writeSurface.swapBuffers();
            }

        }
    }

    /**
     * The target height passed to applyRecordAlpha for the encoder pass.
     */
    private int heightScaleTarget() {
        return this.encoderSize.height;
    }

    @Override
    protected void releaseSurfaces() {
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }

        super.releaseSurfaces();
    }

    /**
     * Opens the camera in cameraId and reports FAILED when the lookup or characteristics read
     * fails.
     */
    private void reopenCamera() {
        if (!openCamera(context, cameraId)) {
            logError("failed to open camera");
            setCaptureState(CameraConfig.SessionState.FAILED);
        }
    }

    /**
     * True means the device open was posted, not that the device is open. captureInfo is cleared
     * first, so a missing match leaves it null and later checks fail. The texture's buffer size is
     * set to the capture's video size before the camera starts writing into it.
     */
    private boolean openCamera(Context context, String id) {
        logInfo("open camera#" + id + "[" + physicalCameraId + "]");
        captureInfo = null;
        Iterator iterator = cameraInfos.iterator();

        while(iterator.hasNext()) {
            CaptureInfo info = (CaptureInfo)iterator.next();
            // Matches on the joined camera and physical ids, so physicalCameraId must already be
            // set.
            if (info.getId().equals(CaptureInfo.joinIds(id, physicalCameraId))) {
                captureInfo = info;
                break;
            }
        }

        if (captureInfo == null) {
            logError("Camera info not found");
            return false;
        } else {
            cameraId = id;
            cameraTexture.setDefaultBufferSize(captureInfo.videoSize.width, captureInfo.videoSize.height);

            try {
                final CameraManager manager =
                        (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                final CameraCharacteristics characteristics =
                        manager.getCameraCharacteristics(cameraId);
                final String hardwareUid =
                        CaptureInfo.joinIds(cameraId, physicalCameraId);
                cameraSettings.loadCharacteristics(characteristics, hardwareUid);

                if (!cameraSettings.isFlashAvailable()) {
                    flashMode = CaptureRequest.FLASH_MODE_OFF;
                }

                // The crop helper needs the active array size before any zoom crop is computed in
                // createRepeatingRequest.
                zoomHelper.setCropRegion(cameraSettings.getActiveArraySize());
                cameraHandler.post(() -> openCameraDevice(manager));
                return true;
            } catch (CameraAccessException | IllegalArgumentException error) {
                logError(Log.getStackTraceString(error));
                return false;
            }
        }
    }

    /**
     * Runs on cameraHandler after any close already posted there, so a device closed by
     * closeCameraRunnable is null by now. A device still held reports FAILED rather than opening a
     * second one.
     */
    private void openCameraDevice(CameraManager manager) {
        synchronized (lock) {
            try {
                if (cameraDevice == null) {
                    manager.openCamera(cameraId, deviceStateCallback, cameraHandler);
                } else {
                    logError("Camera already opened");
                    setCaptureState(CameraConfig.SessionState.FAILED);
                }
            } catch (CameraAccessException | IllegalArgumentException | SecurityException error) {
                logError(Log.getStackTraceString(error));
                setCaptureState(CameraConfig.SessionState.FAILED);
            }
        }
    }

    /**
     * Copies this camera's stored settings into captureSettings; with no entry, captureSettings is left
     * unchanged.
     */
    private void loadSettings(String id) {
        CaptureSettings settings = this.settingsByCamera.get(id);
        if (settings != null) {
            this.captureSettings.afMode = settings.afMode;
            this.captureSettings.awbMode = settings.awbMode;
            this.captureSettings.opticalStabilizationMode = settings.opticalStabilizationMode;
            this.captureSettings.videoStabilizationMode = settings.videoStabilizationMode;
            this.captureSettings.aeMode = settings.aeMode;
            this.captureSettings.antibandingMode = settings.antibandingMode;
            // A new vector, so captureSettings does not share the stored instance; gains are usually unset.
            this.captureSettings.colorGains = settings.colorGains == null ? null : new RggbChannelVector(settings.colorGains.getRed(), settings.colorGains.getGreenEven(), settings.colorGains.getGreenOdd(), settings.colorGains.getBlue());
            this.captureSettings.exposureTimeNs = settings.exposureTimeNs;
            this.captureSettings.frameDurationNs = settings.frameDurationNs;
            this.captureSettings.sensitivity = settings.sensitivity;
            this.captureSettings.exposureCompensation = settings.exposureCompensation;
            this.captureSettings.noiseReductionMode = settings.noiseReductionMode;
            this.captureSettings.focusDistance = settings.focusDistance;
        }
    }

    /**
     * Draws the frame rotated by orientationMode. Portrait uses 90 or 270 degrees, and landscape
     * and flip use 0 or 180, picked by whether rotation is below 180. Scale comes from scaleX if
     * above 0, then scaleY if above 0, then the capture scales that differ from 1, else 1.
     * Landscape falls back to landscapeScaleX even when it is 1. Any other mode throws, and
     * onNewFrame turns that into FAILED.
     */
    private void applyVideoOrientation(CaptureScales scales) {
        // A back camera is drawn unmirrored; the else branch repeats the same choices with
        // mirrorAllowed for a front camera.
        if (!this.isDisplayRotated()) {
            int degrees;
            if (this.orientationMode == OrientationMode.ROTATE_PORTRAIT) {
                if (this.rotation < 180) {
                    degrees = 90;
                } else {
                    degrees = 270;
                }

                if (this.scaleX > 0.0F) {
                    this.fullFrame.drawScaledX(false, this.textureId, this.transformMatrix, degrees, this.scaleX);
                } else if (this.scaleY > 0.0F) {
                    this.fullFrame.drawScaledY(false, this.textureId, this.transformMatrix, degrees, this.scaleY);
                } else if (scales.portraitScaleX != 1.0F) {
                    this.fullFrame.drawScaledX(false, this.textureId, this.transformMatrix, degrees, scales.portraitScaleX);
                } else if (scales.portraitScaleY != 1.0F) {
                    this.fullFrame.drawScaledY(false, this.textureId, this.transformMatrix, degrees, scales.portraitScaleY);
                } else {
                    this.fullFrame.drawScaledX(false, this.textureId, this.transformMatrix, degrees, 1.0F);
                }
            } else if (this.orientationMode == OrientationMode.ROTATE_LANDSCAPE) {
                if (this.rotation < 180) {
                    degrees = 0;
                } else {
                    degrees = 180;
                }

                if (this.scaleX > 0.0F) {
                    this.fullFrame.drawScaledX(false, this.textureId, this.transformMatrix, degrees, this.scaleX);
                } else if (this.scaleY > 0.0F) {
                    this.fullFrame.drawScaledY(false, this.textureId, this.transformMatrix, degrees, this.scaleY);
                } else if (scales.landscapeScaleY != 1.0F) {
                    this.fullFrame.drawScaledY(false, this.textureId, this.transformMatrix, degrees, scales.landscapeScaleY);
                } else {
                    this.fullFrame.drawScaledX(false, this.textureId, this.transformMatrix, degrees, scales.landscapeScaleX);
                }
            } else {
                if (this.orientationMode != OrientationMode.FLIP) {
                    throw new IllegalStateException("Unknown video orientation");
                }

                if (this.rotation < 180) {
                    degrees = 0;
                } else {
                    degrees = 180;
                }

                this.fullFrame.drawScaledY(false, this.textureId, this.transformMatrix, degrees, this.scaleY > 0.0F ? this.scaleY : scales.flipScale);
            }
        } else {
            int degrees;
            if (this.orientationMode == OrientationMode.ROTATE_PORTRAIT) {
                if (this.rotation < 180) {
                    degrees = 90;
                } else {
                    degrees = 270;
                }

                if (this.scaleX > 0.0F) {
                    this.fullFrame.drawScaledX(this.mirrorAllowed, this.textureId, this.transformMatrix, degrees, this.scaleX);
                } else if (this.scaleY > 0.0F) {
                    this.fullFrame.drawScaledY(this.mirrorAllowed, this.textureId, this.transformMatrix, degrees, this.scaleY);
                } else if (scales.portraitScaleX != 1.0F) {
                    this.fullFrame.drawScaledX(this.mirrorAllowed, this.textureId, this.transformMatrix, degrees, scales.portraitScaleX);
                } else if (scales.portraitScaleY != 1.0F) {
                    this.fullFrame.drawScaledY(this.mirrorAllowed, this.textureId, this.transformMatrix, degrees, scales.portraitScaleY);
                } else {
                    this.fullFrame.drawScaledX(this.mirrorAllowed, this.textureId, this.transformMatrix, degrees, 1.0F);
                }
            } else if (this.orientationMode == OrientationMode.ROTATE_LANDSCAPE) {
                if (this.rotation < 180) {
                    degrees = 0;
                } else {
                    degrees = 180;
                }

                if (this.scaleX > 0.0F) {
                    this.fullFrame.drawScaledX(this.mirrorAllowed, this.textureId, this.transformMatrix, degrees, this.scaleX);
                } else if (this.scaleY > 0.0F) {
                    this.fullFrame.drawScaledY(this.mirrorAllowed, this.textureId, this.transformMatrix, degrees, this.scaleY);
                } else if (scales.landscapeScaleY != 1.0F) {
                    this.fullFrame.drawScaledY(this.mirrorAllowed, this.textureId, this.transformMatrix, degrees, scales.landscapeScaleY);
                } else {
                    this.fullFrame.drawScaledX(this.mirrorAllowed, this.textureId, this.transformMatrix, degrees, scales.landscapeScaleX);
                }
            } else {
                if (this.orientationMode != OrientationMode.FLIP) {
                    throw new IllegalStateException("Unknown video orientation");
                }

                if (this.rotation < 180) {
                    degrees = 0;
                } else {
                    degrees = 180;
                }

                this.fullFrame.drawScaledY(this.mirrorAllowed, this.textureId, this.transformMatrix, degrees, this.scaleY > 0.0F ? this.scaleY : scales.flipScale);
            }
        }

    }
}
