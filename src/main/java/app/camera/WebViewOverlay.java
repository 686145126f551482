/*
 * Holds the pieces of a web view overlay: a listener that is asked to render, plus a presentation,
 * virtual display, surface and surface texture. On each new frame, frameListener marks a frame
 * available, asks the listener to render, latches the new image into the texture and reads its
 * transform into transformMatrix. release drops the listener first, so later frame callbacks
 * return early, and then releases and nulls each resource that is set.
 */
package app.camera;

import android.app.Presentation;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.opengl.GLES20;
import android.view.Surface;
import android.webkit.WebView;

import render.OverlayListener;

class WebViewOverlay {

    private OverlayListener listener;
    private WebView webView;
    private Presentation presentation;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private AudioRendererBase overlayState;
    private boolean frameAvailable;
    private final String tag = "WebViewOverlay";
    /**
     * 4x4 texture transform filled by getTransformMatrix for the latest frame.
     */
    private final float[] transformMatrix = new float[16];

    final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // After release both are null, so a late frame callback does nothing.
            if (listener == null || WebViewOverlay.this.surfaceTexture == null) {
                return;
            }
            frameAvailable = true;
            listener.scheduleRender();
            // The matrix is read right after updateTexImage, so it matches the frame just latched.
            WebViewOverlay.this.surfaceTexture.updateTexImage();
            WebViewOverlay.this.surfaceTexture.getTransformMatrix(transformMatrix);
        }
    };

    /**
     * Each callback only defers to the default behaviour.
     */
    VirtualDisplay.Callback displayCallback = new VirtualDisplay.Callback() {
        @Override
        public void onPaused() {
            super.onPaused();
        }

        @Override
        public void onResumed() {
            super.onResumed();
        }

        @Override
        public void onStopped() {
            super.onStopped();
        }
    };

    WebViewOverlay(OverlayListener overlayListener) {
        listener = overlayListener;
    }

    // Always throws a NullPointerException.
    int getOverlayWidth() {
        throw null;
    }

    // Enables alpha blending, then always throws a NullPointerException.
    void show(Context context, OverlayRenderer.OverlayCallback callback) {
        listener.scheduleRender();
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        throw null;
    }

    AudioRendererBase getOverlayState() {
        return overlayState;
    }

    /**
     * Set by the first frame callback; nothing shown here clears it.
     */
    boolean isFrameAvailable() {
        return frameAvailable;
    }

    void release() {
        listener = null;
        webView = null;
        if (presentation != null) {
            presentation.cancel();
            presentation = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
