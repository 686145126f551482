package render;

/**
 * Told when an overlay has a new frame that should be drawn.
 */
public interface OverlayListener {
    void scheduleRender();
}
