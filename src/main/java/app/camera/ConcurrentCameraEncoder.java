/*
 * Records two cameras at once into one composited video stream. openCamera builds an EGL context
 * and the encoder input surfaces, gives each camera a SurfaceSlot whose SurfaceTexture receives
 * its frames, and opens both devices on the camera handler. Once both are open, a capture session
 * per camera starts a repeating record request aimed at that slot's Surface. Every frame arrival
 * calls drawFrame, which renders only when both slots of the active layout hold a new frame, and
 * draws them onto the primary encoder, the optional secondary encoder and the preview. stopCapture
 * aborts sessions and releases GL and codec resources before closing the devices, and the last
 * onClosed completes shutdown.
 */
package app.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import gles.EglContextHolder;
import gles.FullFrameRect;
import gles.Texture2dProgram;
import gles.WindowSurface;
import app.camera.CameraRegistry.CaptureInfo;

public class ConcurrentCameraEncoder extends VideoEncoderBase {
    private static final String TAG = "VideoListenerConcurrent";

    /**
     * Per-camera GL state: the external texture the camera writes into, the renderer that draws
     * it, and the transform matrix that updateTexImages refreshes before each draw. primary marks
     * the default camera's slot, whose timestamps drive the encoder clock. hasNewFrame is set on
     * each arrival and cleared once the image is latched.
     */
    class SurfaceSlot implements SurfaceTexture.OnFrameAvailableListener {
        String cameraId;
        FullFrameRect renderer;
        int textureId;
        SurfaceTexture surfaceTexture;
        boolean mirrored;
        float[] transformMatrix = new float[16];
        boolean primary;
        boolean hasNewFrame;

        /**
         * id is the slot's position in slots, not a camera id, and only position 1 is shrunk; the
         * other positions fill the whole viewport passed in.
         */
        void drawToViewport(int id, int vx, int vy, int vw, int vh, boolean preview) {
            // Preview draws (preview true) use mirrorAllowed and the current rotation. Encoder
            // draws use the outer mirrored flag and rotate 90 for landscape frames, e.g. 1920x1080
            // gives 90.
            boolean mirror = preview ? mirrored && mirrorAllowed : mirrored && ConcurrentCameraEncoder.this.mirrored;
            int rotate = preview ?
                    rotation : frameSize.width > frameSize.height ? 90 : 0;

            // slot 1 is drawn into the lower-left quarter
            if (id == 1) {
                // Example: vw 1920 and vh 1080 give x 960, width 960 and height 540, with vy kept,
                // so the inset starts at mid-width.
                vx = vw / 2;
                vw /= 2;
                vh /= 2;
            }

            GLES20.glViewport(vx, vy, vw, vh);
            renderer.drawScaledX(
                    mirror,
                    textureId,
                    transformMatrix,
                    rotate, 1.0f
            );
        }

        /**
         * Fields are nulled after release, so a repeated call skips them.
         */
        void release() {
            if (renderer != null) {
                renderer.release(false);
                renderer = null;
            }

            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // The flag is set before drawFrame runs, so this slot counts as ready; drawFrame still
            // returns without drawing until the partner slot has flagged a frame too.
            hasNewFrame = true;
            drawFrame();
        }
    }
    class DeviceCallback extends CameraDevice.StateCallback {
        String cameraId;
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.d(TAG, "CameraDevice -> onOpened, cameraId=" + cameraId);
            // Every opened device triggers the readiness check, but sessions are created only
            // after the last expected device has opened.
            cameraDevices.put(cameraId, cameraDevice);
            createSessionsIfReady();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.d(TAG, "CameraDevice -> onClosed, cameraId=" + cameraId);
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            Log.d(TAG, "CameraDevice -> onError, cameraId=" + cameraId);
        }

        @Override
        public void onClosed(CameraDevice camera) {
            Log.d(TAG, "CameraDevice -> onClosed, cameraId=" + cameraId);
            // An empty map ends the shutdown only while closing is set; a close outside
            // stopCapture just drops the entry.
            cameraDevices.remove(cameraId);
            if (closing && cameraDevices.isEmpty()) {
                finishShutdown();
            }
        }
    }

    class SessionCallback extends CameraCaptureSession.StateCallback {
        String cameraId;
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            Log.d(TAG, "CameraCaptureSession -> onConfigured, cameraId=" + cameraId);
            // Stored here so that the identity check in onReady accepts this session.
            captureSessions.put(cameraId, cameraCaptureSession);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            Log.d(TAG, "CameraCaptureSession -> onConfigureFailed, cameraId=" + cameraId);
        }

        @Override
        public synchronized void onReady(CameraCaptureSession session) {
            Log.d(TAG, "CameraCaptureSession -> onReady, cameraId=" + cameraId);
            // Starting the repeating request here rather than in onConfigured needs the stored
            // session. The check skips sessions that were replaced, and the closing flag keeps the
            // abort in closeSession from restarting capture.
            if (closing || captureSessions.get(cameraId) != session)
            {
                Log.d(TAG, "CameraCaptureSession -> onReady: skip");
                return;
            }

            try {
                // The device must still be in cameraDevices, and the request's only target is this
                // camera's SurfaceTexture-backed Surface.
                CaptureRequest.Builder captureBuilder = cameraDevices.get(cameraId).createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                captureBuilder.addTarget(displaySurfaces.get(cameraId));

                Camera2Settings settings = cameraParams.get(cameraId);

                // Combines this camera's loaded settings with the shared capture settings, the fps
                // range of its config and its flags, which setUpCamera starts at 0.
                settings.applySettings(
                        captureBuilder,
                        captureSettings,
                        cameraConfigs.get(cameraId).fpsRange,
                        requestFlags.get(cameraId));

                session.setRepeatingRequest(captureBuilder.build(), null, cameraHandler);
                // Builders are kept per camera id; releaseGlResources clears them.
                captureRequests.put(cameraId, captureBuilder);
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
                setCaptureState(CameraConfig.SessionState.FAILED);
            }
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            Log.d(TAG, "CameraCaptureSession -> onClosed, cameraId=" + cameraId);
        }
    }

    /**
     * Keyed by camera id. Its size is the number of cameras that createSessionsIfReady waits for
     * before it creates any session.
     */
    final Map<String, SurfaceSlot> surfaceSlots = new ConcurrentHashMap<>();
    /**
     * Holds only opened devices: onOpened adds and onClosed removes, so emptiness during shutdown
     * means that every device has closed.
     */
    final Map<String, CameraDevice> cameraDevices = new ConcurrentHashMap<>();
    final Map<String, Surface> displaySurfaces = new ConcurrentHashMap<>();
    final Map<String, CameraDevice.StateCallback> deviceCallbacks = new ConcurrentHashMap<>();
    /**
     * Filled by onConfigured; onReady acts only on the session stored here for its camera.
     */
    final Map<String, CameraCaptureSession> captureSessions = new ConcurrentHashMap<>();

    /**
     * closing is set by stopCapture and checked by drawFrame, onReady and onClosed. swapPending is
     * set by startEncoder and consumed by the next drawFrame.
     */
    boolean closing;
    boolean swapPending;

    final int firstSlot = 0;
    final int secondSlot = 1;
    final int thirdSlot = 2;
    final int fourthSlot = 3;
    /**
     * Positions 0 and 1 form the picture-in-picture pair and 2 and 3 the other pair; each pair
     * holds the default and the backup slot objects, in an order the swap reverses.
     */
    final SurfaceSlot[] slots = new SurfaceSlot[4];

    final CameraConfig.Layout layout;

    WindowSurface primaryOverlay, secondaryOverlay, displayOverlay;
    CameraConfig.Size frameSize, secondarySize, displaySize;

    /**
     * Slot positions that updateTexImages latches for each layout; they must match the pair that
     * drawFrame draws.
     */
    final int[] pipLayoutSlots = new int[] {  firstSlot, secondSlot };
    final int[] fullLayoutSlots = new int[] {  thirdSlot, fourthSlot };

    /**
     * cameraConfigs is filled by openCamera, and the other three maps are filled per camera by
     * setUpCamera and onReady.
     */
    final Map<String, CaptureInfo> cameraConfigs = new ConcurrentHashMap<>();
    final Map<String, Integer> requestFlags = new ConcurrentHashMap<>();
    final Map<String, Camera2Settings> cameraParams = new ConcurrentHashMap<>();
    final Map<String, CaptureRequest.Builder> captureRequests = new ConcurrentHashMap<>();

    ConcurrentCameraEncoder(StreamBuffer outputBuffer,
                            CameraConfig.StateCallback stateCallback,
                            CameraConfig.ErrorCallback errorCallback,
                            CameraConfig.Layout layout) {
        super(outputBuffer, stateCallback, errorCallback);
        this.layout = layout;
    }

    /**
     * The key parameter only lets these fit Map.forEach; it is not used.
     */
    private static void releaseSurface(String id, Surface surface) {
        surface.release();
    }

    private static void releaseSlot(String id, SurfaceSlot slot) {
        slot.release();
    }

    private void setPrimaryViewport(int w, int h) {
        if (effectList != null) {
            applyEffects(w, h, 1.0f, 1.0f, false);
        }
    }

    private void setSecondaryViewport(int w, int h) {
        if (effectList != null) {
            float alpha = 1.0f;
            // Example: with h 540 and a frame height of 1080, alpha becomes 0.5; an equal height
            // keeps 1.0.
            if (h != frameSize.height) {
                alpha = (float) h / (float) frameSize.height;
            }

            applyRecordEffects(w, h, 1.0f, 1.0f, false, alpha);
        }
    }

    /**
     * Runs on the camera handler. An open failure is only logged and turns the state into FAILED,
     * and no DeviceCallback is invoked for it.
     */
    private void openCameraDevice(CameraManager mg, DeviceCallback callback) {
        try {
            mg.openCamera(callback.cameraId, callback, cameraHandler);
        } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            setCaptureState(CameraConfig.SessionState.FAILED);
        }
    }

    private static void detachFrameListener(String id, SurfaceSlot slot) {
        if (slot.surfaceTexture != null) {
            // Detached first, so that no frame can call drawFrame while the textures are being
            // released.
            slot.surfaceTexture.setOnFrameAvailableListener(null);
        }
    }

    private static void closeSession(String id, CameraCaptureSession session) {
        try {
            // Aborting before closing drops in-flight and repeating requests; an access error is
            // swallowed so that the remaining sessions still close.
            session.abortCaptures();
            session.close();
        } catch (CameraAccessException ignored) {}
    }

    private void closeDevice(String id, CameraDevice device) {
        // Close is posted to the camera handler, where the open also ran; DeviceCallback.onClosed
        // then drives the end of shutdown.
        cameraHandler.post(device::close);
    }

    @Override
    void stopCapture() {
        // Set first so that any frame or onReady arriving during teardown returns early.
        closing = true;
        context = null; // detach from context
        surfaceSlots.forEach(ConcurrentCameraEncoder::detachFrameListener);

        try {
            captureSessions.forEach(ConcurrentCameraEncoder::closeSession);
            captureSessions.clear();

            releaseOverlays();
            releaseOutputs();
            releaseCodecs();
            releaseGlResources();
            releaseEffects();
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        // Without both handlers or any open device, no onClosed will arrive, so shutdown ends at
        // once; otherwise the final onClosed ends it.
        if (cameraHandler == null || recordHandler == null ||
                cameraDevices.isEmpty()) {
            finishShutdown();
        } else {
            cameraDevices.forEach(this::closeDevice);
        }
    }

    void createSessionsIfReady() {
        // Example: with two slots, the first onOpened sees 1 < 2 and returns; the second sees 2
        // and creates sessions for both devices.
        if (cameraDevices.size() < surfaceSlots.size()) {
            return;
        }

        for (String id : cameraDevices.keySet()) {
            Surface surface = displaySurfaces.get(id);
            createCaptureSession(id, surface);
        }
    }

    /**
     * Requires context to be set and createSlot to have run for id first, because the slot is read
     * here to take its mirror flag from the camera facing.
     */
    void setUpCamera(String id) throws CameraAccessException {
        CameraManager mg = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics info = mg.getCameraCharacteristics(id);
        Camera2Settings settings = new Camera2Settings();
        settings.loadCharacteristics(info, id);
        cameraParams.put(id, settings);
        requestFlags.put(id, 0);

        SurfaceSlot slot = surfaceSlots.get(id);
        slot.mirrored = settings.isFrontFacing();

        DeviceCallback callback = new DeviceCallback();
        callback.cameraId = id;
        deviceCallbacks.put(id, callback);

        // Posted rather than called directly, so the open and its callbacks run on the camera
        // handler.
        cameraHandler.post(() -> openCameraDevice(mg, callback));
    }

    void configureEncoders() {
        // The Surface color format makes the encoder take its input from the surface created below
        // instead of from buffers.
        primaryCodecSource.getFormat().setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        startCodecCallback();
        primaryCodecSource.configure();

        // MediaCodec allows createInputSurface only after configure and before start, hence this
        // order.
        primaryOverlay = new WindowSurface(eglContextHolder,
                primaryCodecSource.getCodec().createInputSurface(),
                true);

        // Read after configure; frameSize drives encoder rotation, viewports and the secondary
        // alpha ratio.
        frameSize = new CameraConfig.Size(
                primaryCodecSource.getFormat().getInteger(MediaFormat.KEY_WIDTH),
                primaryCodecSource.getFormat().getInteger(MediaFormat.KEY_HEIGHT));

        primaryCodecSource.start();

        // The secondary encoder is optional; without it, secondaryOverlay stays null and drawFrame
        // skips the second output.
        if (secondaryCodecSource != null) {
            secondaryCodecSource.getFormat().setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            startRecordCallback();
            secondaryCodecSource.configure();

            secondaryOverlay = new WindowSurface(eglContextHolder,
                    secondaryCodecSource.getCodec().createInputSurface(),
                    true);

            secondarySize = new CameraConfig.Size(
                    secondaryCodecSource.getFormat().getInteger(MediaFormat.KEY_WIDTH),
                    secondaryCodecSource.getFormat().getInteger(MediaFormat.KEY_HEIGHT)
            );
            secondaryCodecSource.start();
        }
    }

    void setDisplaySurface(Surface surface) {
        if (surface != null) {
            displayOverlay = new WindowSurface(eglContextHolder, surface, false);
        } else {
            // displayOverlay stays null, so drawFrame skips the preview and saves frames from the
            // primary overlay instead.
            Log.w(TAG, "Null display surface. Preview will be disabled");
        }
    }

    void releaseGlResources() {
        if (displayOverlay != null) {
            displayOverlay.release();
            displayOverlay = null;
        }

        displaySurfaces.forEach(ConcurrentCameraEncoder::releaseSurface);
        surfaceSlots.forEach(ConcurrentCameraEncoder::releaseSlot);

        displaySurfaces.clear();
        surfaceSlots.clear();
        Arrays.fill(slots, null);
        captureRequests.clear();

        if (primaryOverlay != null) {
            primaryOverlay.release();
            primaryOverlay = null;
        }

        // The EGL context is released last, after the surfaces and textures created in it.
        if (eglContextHolder != null) {
            eglContextHolder.release();
            eglContextHolder = null;
        }
    }

    void finishShutdown() {
        Log.d(TAG, "Shutting down...");
        postStopCamera();
        setCaptureState(CameraConfig.SessionState.STOPPED);
    }

    @Override
    void openCamera(Context context, String defaultId, String backupId, VideoEncoder sender) {
        if (context == null) throw new IllegalArgumentException();

        // pre-check
        if (sender == null || sender.getCodec() == null)
            throw new IllegalArgumentException();

        // If no config differs from defaultId, this stays null, the ConcurrentHashMap lookup in
        // createSlot throws NullPointerException, and the catch reports FAILED.
        String backupId1 = null;
        // Each config is kept under its camera id. With more than two configs, the last one
        // that differs from defaultId becomes the second camera.
        for (CaptureInfo cfg : cameraInfos) {
            cameraConfigs.put(cfg.cameraId, cfg);
            if (!cfg.cameraId.equals(defaultId)) {
                backupId1 = cfg.cameraId;
            }
        }

        try {
            startCameraThread();
            this.context = context;
            primaryCodecSource = sender;

            // The recordable context has to exist before configureEncoders, whose WindowSurfaces
            // are built on it.
            eglContextHolder = new EglContextHolder(null, EglContextHolder.FLAG_RECORDABLE);

            // It must run before createSlot, which makes primaryOverlay current to create the
            // textures.
            configureEncoders();

            createSlot(defaultId, true);
            createSlot(backupId1, false);

            // Both pairs start with the default camera first; startEncoder later reverses both
            // pairs together.
            slots[0] = surfaceSlots.get(defaultId);
            slots[1] = surfaceSlots.get(backupId1);
            slots[2] = surfaceSlots.get(defaultId);
            slots[3] = surfaceSlots.get(backupId1);

            setDisplaySurface(outputSurface);
            // Cameras are set up only after their slots exist, because setUpCamera reads the slot.
            setUpCamera(defaultId);
            setUpCamera(backupId1);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));

            // Codec failures are reported apart from every other setup failure.
            setCaptureState((ex instanceof MediaCodec.CodecException) ?
                    CameraConfig.SessionState.ENCODER_FAIL :
                    CameraConfig.SessionState.FAILED);
        }
    }

    @Override
    void startEncoder() {
        // The swap takes effect inside the next drawFrame, so the slots array changes only where
        // it is drawn.
        swapPending = true;
    }

    void createSlot(String id, boolean primary) {
        // The texture object is created while the primary overlay's context is current, so it
        // belongs to the EGL context that drawFrame uses.
        primaryOverlay.makeCurrent();

        FullFrameRect renderer = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.TextureTarget.TEXTURE_EXT));

        int textureId = renderer.createTextureObject();
        SurfaceTexture surfaceTexture = new SurfaceTexture(textureId);
        CaptureInfo info = cameraConfigs.get(id);

        // The camera output buffers take the size of this camera's configured video size.
        surfaceTexture.setDefaultBufferSize(
                info.videoSize.width,
                info.videoSize.height);

        SurfaceSlot slot = new SurfaceSlot();
        slot.cameraId = id;
        slot.renderer = renderer;
        slot.textureId = textureId;
        slot.surfaceTexture = surfaceTexture;
        slot.primary = primary;
        surfaceSlots.put(id, slot);

        // The listener is attached before the Surface exists, so no frame arrives unobserved.
        surfaceTexture.setOnFrameAvailableListener(slot);
        displaySurfaces.put(id, new Surface(surfaceTexture));
    }

    @Override
    protected String getCameraId() {
        // Returns the camera in the first position of the active pair, which follows every swap.
        if (layout == CameraConfig.Layout.PICTURE_IN_PICTURE)
            return slots[firstSlot].cameraId;
        return slots[thirdSlot].cameraId;
    }

    void createCaptureSession(String id, Surface displaySurface) {
        try {
            SessionCallback callback = new SessionCallback();
            callback.cameraId = id;
            // The session has a single output, this camera's Surface; HandlerExecutor makes the
            // session callbacks run on the camera handler.
            OutputConfiguration config1 = new OutputConfiguration(displaySurface);
            List<OutputConfiguration> configurations = new ArrayList<>();
            configurations.add(config1);
            CodecUtils.warmUp();

            SessionConfiguration sessionConfig = SessionConfigFactory.createSessionConfig(
                    0, configurations,
                    new HandlerExecutor(cameraHandler), callback);

            // The device must already be in cameraDevices, which createSessionsIfReady ensures.
            cameraDevices.get(id).createCaptureSession(sessionConfig);
        } catch (CameraAccessException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            setCaptureState(CameraConfig.SessionState.FAILED);
        }
    }

    void drawFrame() {
        if (closing || eglContextHolder == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }

        if (swapPending) {
            // Both pairs swap at once, so the inset and main cameras exchange roles in either
            // layout.
            SurfaceSlot oldFirst = slots[firstSlot],
                    oldSecond = slots[secondSlot];

            // swap cameras
            slots[firstSlot] = oldSecond;
            slots[secondSlot] = oldFirst;

            oldFirst = slots[thirdSlot];
            oldSecond = slots[fourthSlot];

            slots[thirdSlot] = oldSecond;
            slots[fourthSlot] = oldFirst;

            swapPending = false;
        }

        boolean isPip = layout == CameraConfig.Layout.PICTURE_IN_PICTURE;
        int pipSlot = firstSlot;
        int pipSlot2 = secondSlot;

        if (!isPip) {
            pipSlot = thirdSlot;
            pipSlot2 = fourthSlot;
        }

        // Example: if only the default camera flagged a frame, this returns; the backup camera's
        // arrival then draws both frames together.
        if (!slots[pipSlot].hasNewFrame ||
                !slots[pipSlot2].hasNewFrame)
            return;

        // updateTexImage needs the context that owns the textures to be current, so this comes
        // before latching.
        primaryOverlay.makeCurrent();
        updateTexImages();

        int primaryWidth, primaryHeight, secondaryWidth, secondaryHeight;
        primaryWidth = frameSize.width;
        primaryHeight = frameSize.height;

        clearFrame();

        // draw first output
        slots[pipSlot].drawToViewport(pipSlot, 0, 0, primaryWidth, primaryHeight, false);
        slots[pipSlot2].drawToViewport(pipSlot2, 0, 0, primaryWidth, primaryHeight, false);

        // The viewport is reset to full size after the inset draw, so that the effects cover the
        // whole frame.
        GLES20.glViewport(0, 0, primaryWidth, primaryHeight);
        applyGrayEffects(primaryWidth, primaryHeight);
        applyRecordAlpha(primaryWidth, primaryHeight, 1.0f);

        // With no preview, or while flushing, the frame is saved from the encoder surface instead
        // of the display.
        if (flushing || displayOverlay == null) {
            saveFrame(primaryOverlay, false);
        }
        // Swapping buffers hands the composited frame, stamped in updateTexImages, to the primary
        // encoder.
        primaryOverlay.swapBuffers();

        // draw second output
        if (secondaryOverlay != null) {
            secondaryOverlay.makeCurrent();
            secondaryWidth = secondarySize.width;
            secondaryHeight = secondarySize.height;

            clearFrame();
            slots[pipSlot].drawToViewport(pipSlot, 0, 0, secondaryWidth, secondaryHeight, false);
            slots[pipSlot2].drawToViewport(pipSlot2, 0, 0, secondaryWidth, secondaryHeight, false);

            GLES20.glViewport(0, 0, secondaryWidth, secondaryHeight);
            applyGrayEffects(secondaryWidth, secondaryHeight);
            // Example: a 720-high secondary output against a 1080 primary gives an alpha of about
            // 0.667.
            applyRecordAlpha(secondaryWidth, secondaryHeight,
                    secondaryHeight != primaryHeight ? (float) secondaryHeight / (float) primaryHeight : 1.0f);

            secondaryOverlay.swapBuffers();
        }

        // render for preview if set
        if (displayOverlay != null && displaySize != null) {
            displayOverlay.makeCurrent();
            primaryWidth = displaySize.width;
            primaryHeight = displaySize.height;

            clearFrame();

            // Preview draws pass preview true, so they use mirrorAllowed and the current rotation.
            slots[pipSlot].drawToViewport(pipSlot, 0, 0, primaryWidth, primaryHeight, true);
            slots[pipSlot2].drawToViewport(pipSlot2, 0, 0, primaryWidth, primaryHeight, true);

            GLES20.glViewport(0, 0, primaryWidth, primaryHeight);
            // The effects are applied at the display size, after the viewport is reset to full.
            setPrimaryViewport(primaryWidth, primaryHeight);
            setSecondaryViewport(primaryWidth, primaryHeight);
            saveFrame(displayOverlay, false);
            displayOverlay.swapBuffers();
        }
    }

    void updateTexImages() {
        // Only the active pair is latched, matching the slots that drawFrame draws.
        int[] indexes = layout == CameraConfig.Layout.PICTURE_IN_PICTURE ?
                pipLayoutSlots : fullLayoutSlots;

        for (int id : indexes) {
            SurfaceTexture texture = slots[id].surfaceTexture;
            texture.updateTexImage();
            texture.getTransformMatrix(slots[id].transformMatrix);
            // primary belongs to the slot object, so the default camera's timestamps keep driving
            // the clock even after a swap.
            if (slots[id].primary) {
                long ts = texture.getTimestamp();
                if (timestampMapper != null) {
                    timestampMapper.advanceClock(ts);
                }
                primaryOverlay.setPresentationTime(ts);
                startNs = ts;

                onTimestamp(ts);
            }

            // Cleared after latching, so the next draw waits for fresh frames from both cameras.
            slots[id].hasNewFrame = false;
        }

        // Records the wall-clock time of the latest latch, separate from the camera timestamps.
        lastFrameNs = System.nanoTime();
    }
}
