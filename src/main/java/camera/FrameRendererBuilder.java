/*
 * Collects audio, capture, preview, orientation and camera settings through plain setters, then
 * build() checks them and passes them to a new FrameRenderer. context, listener, maxBufferSize and
 * videoConfig come from StreamerBuilder. The setters may be called in any order before build,
 * which reads the fields when it runs.
 */
package camera;

import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import app.camera.CameraSpec;
import app.camera.CaptureSettings;
import app.camera.FrameRenderer;
import app.camera.StreamerBuilder;

/**
 * Builds the GL streamer from the screen's settings.
 */
public class FrameRendererBuilder extends StreamerBuilder {
    private boolean audioEnabled;
    private CaptureSettings captureSettings;
    private Surface previewSurface;
    private Streamer.Size surfaceSize;
    /**
     * Defaults apply when a setter is never called: DEFAULT orientation, rotation 0, audio off.
     */
    private int videoOrientation = FrameRenderer.OrientationMode.DEFAULT;
    private int displayRotation;
    /**
     * Kept in the order added, duplicates as given.
     */
    private final List<CameraSpec> cameras = new ArrayList<>();
    private String activeCameraId;

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setCaptureSettings(CaptureSettings captureSettings) {
        this.captureSettings = captureSettings;
    }

    public void setPreviewSurface(Surface previewSurface) {
        this.previewSurface = previewSurface;
    }

    public void setSurfaceSize(Streamer.Size surfaceSize) {
        this.surfaceSize = surfaceSize;
    }

    public void setVideoOrientation(int videoOrientation) {
        this.videoOrientation = videoOrientation;
    }

    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    /**
     * Each camera the streamer may switch to, with the frame size to capture from it.
     */
    public void addCamera(CameraSpec camera) {
        cameras.add(camera);
    }

    public void setActiveCameraId(String activeCameraId) {
        this.activeCameraId = activeCameraId;
    }

    /**
     * Returns null, with a log, when a setting is missing.
     */
    public FrameRenderer build() {
        // The base builder's checks run first; either failure returns null.
        if (!validate()) {
            return null;
        }
        if (videoConfig == null || cameras.isEmpty() || activeCameraId == null) {
            Log.e("FrameRendererBuilder", "Build failed: video config, cameras and the active camera are required");
            return null;
        }
        // The camera list and active id go to the constructor; the rest is applied afterwards, the
        // base configs before this builder's own settings.
        FrameRenderer renderer = new FrameRenderer(context, listener, maxBufferSize, cameras, activeCameraId);
        applyConfigs(renderer);
        renderer.setAudioEnabled(audioEnabled);
        // Settings never set reach the renderer as null, e.g. missing capture settings or a
        // missing preview surface.
        renderer.applyCaptureSettings(captureSettings);
        renderer.setPreviewSurface(previewSurface);
        renderer.setPreviewSize(surfaceSize);
        renderer.setVideoOrientation(videoOrientation);
        renderer.setDisplayRotation(displayRotation);
        return renderer;
    }
}
