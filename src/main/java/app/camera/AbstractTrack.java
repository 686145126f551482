/*
 * Base track that passes its stream buffer and callbacks to GlPreviewRenderer and starts timeScale
 * at 1.
 */
package app.camera;

abstract class AbstractTrack extends GlPreviewRenderer {
    protected long timeScale;

    AbstractTrack(StreamBuffer sbf, CameraConfig.StateCallback onStateListener, CameraConfig.ErrorCallback onErrorListener) {
        super(sbf, onStateListener, onErrorListener);
        timeScale = 1;
    }
}
