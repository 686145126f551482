package app.camera;

import capture.FormatInfo;
import capture.StatusCode;

abstract class MediaSource {
    abstract void release();

    /**
     * These defaults return null, so callers must handle null unless a subclass overrides them.
     */
    FormatInfo getFormatInfo() {
        return null;
    }

    StatusCode getStatus() {
        return null;
    }

    Timestamps getSampleSink() {
        return null;
    }
}
