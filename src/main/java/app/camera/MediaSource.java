/*
 * Base for media sources: subclasses must implement release, and the format info, stats and sample
 * sink default to null.
 */
package app.camera;

import app.stats.BasicStats;
import app.stats.FullStats;

abstract class MediaSource {
    abstract void release();

    BasicStats getFormatInfo() {
        return null;
    }

    FullStats getStats() {
        return null;
    }

    Timestamps getSampleSink() {
        return null;
    }
}
