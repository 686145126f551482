/*
 * FrameRenderer owns one StreamBuffer that both capture paths write into and that every SRT
 * connection reads from. startVideoCapture builds a video encoder and a Camera2VideoSession over
 * that buffer, and startAudioCapture builds an AAC encoder and an AudioSource over it. Settings
 * such as capture settings, orientation, rotation and preview size are kept in fields, and they
 * are also pushed to the session when one exists, so a later session starts with them. Connections
 * live in a map keyed by increasing ids; the SrtSender library is started with the first
 * connection and cleaned up after the last. Capture failures and connection phases are posted to
 * the listener's handler, not called directly.
 */
package app.camera;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import camera.Streamer;
import com.dorsara.libsrtsender.SrtSender;

/**
 * The GL streamer: a Camera2VideoSession and an AudioSource writing H.264/HEVC and AAC frames
 * into one StreamBuffer, which its SRT connections send from.
 */
public class FrameRenderer extends Streamer implements SessionHost {
    private static final String TAG = "FrameRenderer";

    public static class OrientationMode extends VideoConfig.OrientationMode {
    }

    private final Context context;
    private final CameraConfig.StateCallback listener;
    /**
     * Sized by maxBufferItems; getSendBacklog reports its backlog.
     */
    private final StreamBuffer streamBuffer;
    private final List<CameraSpec> cameras;
    /**
     * Matched against each CameraSpec's cameraId by getActiveCamera, so it must name one of the
     * cameras passed in.
     */
    private String activeCameraId;
    private AudioConfig audioConfig;
    private VideoConfig videoConfig;
    private boolean audioEnabled;
    private CaptureSettings captureSettings;
    private Surface previewSurface;
    private Size displaySize;
    private int videoOrientation = OrientationMode.DEFAULT;
    /**
     * Holds a Surface.ROTATION_* index, not degrees; it is multiplied by 90 when handed on, so 3
     * becomes 270.
     */
    private int displayRotation;
    private boolean muted;
    private Camera2VideoSession videoSession;
    private AudioSource audioInput;
    private SrtSender srtSender;
    private final Map<Integer, SrtSession> connections = new HashMap<>();
    /**
     * Pre-incremented before use, so the first id is 1, and ids are never reused after a release.
     */
    private int lastConnectionId;

    public FrameRenderer(Context context, CameraConfig.StateCallback listener, int maxBufferItems,
                         List<CameraSpec> cameras, String activeCameraId) {
        this.context = context;
        this.listener = listener;
        this.streamBuffer = new StreamBuffer(maxBufferItems);
        // A copy, so later changes to the caller's list cannot alter the order that switchCamera
        // cycles through.
        this.cameras = new ArrayList<>(cameras);
        this.activeCameraId = activeCameraId;
    }

    @Override
    public void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    @Override
    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setPreviewSurface(Surface previewSurface) {
        this.previewSurface = previewSurface;
    }

    /**
     * Opens the active camera into a new encoder; a failure is reported as the video state.
     */
    @Override
    public void startVideoCapture() {
        // A second start while a session is running does nothing.
        if (videoSession != null) {
            return;
        }
        VideoEncoder encoder = new VideoEncoderBuilder().setConfig(videoConfig).build();
        // A null from the builder means no encoder could be made, and this is reported to the
        // listener as ENCODER_FAIL.
        if (encoder == null) {
            report(CameraConfig.SessionState.ENCODER_FAIL);
            return;
        }
        // The session is stored only after openCamera succeeds, so a failed open leaves
        // videoSession null and a later call can try again.
        Camera2VideoSession session = new Camera2VideoSession(streamBuffer, listener, null);
        List<CameraRegistry.CaptureInfo> infos = new ArrayList<>();
        for (CameraSpec camera : cameras) {
            infos.add(new CameraRegistry.CaptureInfo(camera));
        }
        session.setCameraInfos(infos);
        session.setCaptureSettings(captureSettings);
        session.setOutputSurface(previewSurface);
        session.displaySize = displaySize;
        session.setVideoOrientation(videoOrientation);
        session.setRotation(displayRotation * 90);
        try {
            session.openCamera(context, activeCameraId, getActiveCamera().physicalCameraId, encoder);
        } catch (IllegalArgumentException e) {
            // The platform gave the encoder no input surface.
            Log.e(TAG, Log.getStackTraceString(e));
            // The session is never kept, so its encoder and capture are torn down here.
            encoder.release();
            session.setCaptureState(CameraConfig.SessionState.FAILED);
            session.stopCapture();
            return;
        }
        videoSession = session;
    }

    @Override
    public void stopVideoCapture() {
        if (videoSession != null) {
            videoSession.stopCapture();
            videoSession = null;
        }
    }

    /**
     * Records from the configured source into a new AAC encoder, when audio is enabled.
     */
    @Override
    public void startAudioCapture() {
        // Does nothing when audio is disabled or a source is already recording.
        if (!audioEnabled || audioInput != null) {
            return;
        }
        AudioEncoderBuilder builder = new AudioEncoderBuilder();
        builder.setConfig(audioConfig);
        AudioEncoder encoder = builder.build();
        if (encoder == null) {
            listener.getHandler().post(() -> listener.onAudioCaptureStateChanged(CameraConfig.SessionState.ENCODER_FAIL));
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Gain 0 when muted and 1 otherwise, so a mute set before starting still takes effect.
        audioInput = new AudioSource(streamBuffer, audioConfig.audioSource, null, null, encoder, muted ? 0 : 1,
                new HashMap(), -1, listener, null, audioManager);
        audioInput.start(audioConfig);
    }

    @Override
    public void stopAudioCapture() {
        if (audioInput != null) {
            audioInput.stop();
            audioInput = null;
        }
    }

    @Override
    public void release() {
        // Iterates over a copy because releaseConnection removes entries from the map.
        for (Integer connectionId : new ArrayList<>(connections.keySet())) {
            releaseConnection(connectionId);
        }
        stopAudioCapture();
        stopVideoCapture();
    }

    @Override
    public void setBitrate(int bitrate) {
        // videoConfig must already be set. The stored value is used by the next encoder, and a
        // running one is also changed at once.
        videoConfig.bitRate = bitrate;
        if (videoSession != null && videoSession.primaryCodecSource != null) {
            videoSession.primaryCodecSource.setRuntimeBitrate(bitrate);
        }
    }

    @Override
    public void toggleTorch() {
        if (videoSession != null) {
            videoSession.toggleTorch();
        }
    }

    @Override
    public void setMute(boolean mute) {
        muted = mute;
        if (audioInput != null) {
            audioInput.gain = mute ? 0 : 1;
        }
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void setFpsRange(FpsRange range) {
        if (videoSession != null) {
            videoSession.setFpsRange(range);
        }
    }

    @Override
    public long getSendBacklog() {
        return streamBuffer.getBacklog();
    }

    /**
     * The sender's library starts up with the first connection and is cleaned up after the last.
     */
    @Override
    public int createConnection(SrtConfig config) {
        // Startup happens only when no connection is open. On -1 no id is used up, and -1 is
        // returned to the caller.
        if (connections.isEmpty()) {
            if (srtSender == null) {
                srtSender = new SrtSender();
            }
            if (srtSender.srtStartup() == -1) {
                return -1;
            }
        }
        SrtSession session = new SrtSession(++lastConnectionId, this, config, null);
        connections.put(lastConnectionId, session);
        session.startSession();
        return lastConnectionId;
    }

    @Override
    public void releaseConnection(int connectionId) {
        // An unknown or already released id is ignored.
        SrtSession session = connections.remove(connectionId);
        if (session == null) {
            return;
        }
        session.release();
        // Cleanup runs once the last connection is gone, matching the startup in createConnection.
        if (connections.isEmpty()) {
            srtSender.srtCleanup();
        }
    }

    @Override
    public StreamBuffer getStreamBuffer() {
        return streamBuffer;
    }

    @Override
    public SrtSender getSrtSender() {
        return srtSender;
    }

    @Override
    public void onSessionState(int sessionId, CameraConfig.SessionPhase phase, CameraConfig.ResultCode result) {
        // Delivered on the listener's handler, not on the thread that reported the phase.
        listener.getHandler().post(() -> listener.onConnectionStateChanged(sessionId, phase, result));
    }

    /**
     * Moves to the next camera added to the builder, in order.
     */
    public void switchCamera() {
        // Needs a running session and at least two cameras.
        if (videoSession == null || cameras.size() < 2) {
            return;
        }
        // Cycles in list order and wraps around: with three cameras and the active one at index 2,
        // (2 + 1) % 3 gives 0. An active id that is not in the list gives indexOf -1, so the first
        // camera is chosen.
        CameraSpec next = cameras.get((cameras.indexOf(getActiveCamera()) + 1) % cameras.size());
        activeCameraId = next.cameraId;
        videoSession.switchCamera(next.cameraId, next.physicalCameraId);
    }

    public String getActiveCameraId() {
        return activeCameraId;
    }

    /**
     * Focus and exposure settings, applied to the running camera at once.
     */
    public void applyCaptureSettings(CaptureSettings settings) {
        // Kept so that the next startVideoCapture passes the settings to its new session.
        captureSettings = settings;
        if (videoSession != null) {
            videoSession.setCaptureSettings(settings);
            videoSession.applyCaptureSettings();
        }
    }

    /**
     * The size of the surface the preview is drawn on.
     */
    public void setPreviewSize(Size size) {
        displaySize = size;
        if (videoSession != null) {
            videoSession.displaySize = size;
        }
    }

    /**
     * The frame size of the active camera, which the preview shows.
     */
    public Size getPreviewSize() {
        CameraSpec camera = getActiveCamera();
        // Null when activeCameraId matches no camera.
        return camera == null ? null : camera.videoSize;
    }

    /**
     * One of the OrientationMode values.
     */
    public void setVideoOrientation(int orientation) {
        videoOrientation = orientation;
        if (videoSession != null) {
            videoSession.setVideoOrientation(orientation);
        }
    }

    /**
     * A Surface.ROTATION_* value.
     */
    public void setDisplayRotation(int rotation) {
        displayRotation = rotation;
        if (videoSession != null) {
            videoSession.setRotation(rotation * 90);
        }
    }

    private CameraSpec getActiveCamera() {
        for (CameraSpec camera : cameras) {
            // The first camera with an equal id wins.
            if (camera.cameraId.equals(activeCameraId)) {
                return camera;
            }
        }
        return null;
    }

    private void report(CameraConfig.SessionState state) {
        // Posted, like the other callbacks, so listener code runs on its own handler's thread.
        listener.getHandler().post(() -> listener.onVideoCaptureStateChanged(state));
    }
}
