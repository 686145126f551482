package gles;

import android.view.Surface;

/**
 * A window surface on an Android Surface: a view, or a video encoder's input.
 */
public class WindowSurface extends EglSurfaceBase {
    private Surface surface;
    private final boolean releaseSurface;

    /**
     * With releaseSurface set, release() also releases the Surface.
     */
    public WindowSurface(EglContextHolder holder, Surface surface, boolean releaseSurface) {
        super(holder);
        createWindowSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    public void release() {
        releaseEglSurface();
        if (surface != null && releaseSurface) {
            surface.release();
        }
        surface = null;
    }
}
