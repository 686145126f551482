package t7;

import android.view.Surface;

/**
 * A window surface on an Android Surface: a view, or a video encoder's input.
 */
public class OverlayListener extends EglSurfaceBase {
    private Surface surface;
    private final boolean releaseSurface;

    /**
     * With releaseSurface set, release() also releases the Surface.
     */
    public OverlayListener(EglContextHolder holder, Surface surface, boolean releaseSurface) {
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
