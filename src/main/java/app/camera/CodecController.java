/*
 * Wraps a MediaCodec encoder in a small state machine so configure, start and release run only
 * from the right state. Subclasses fill the package-private codec and format fields; configure
 * then moves UNINITIALIZED to CONFIGURED, and start moves CONFIGURED to EXECUTING. Each step does
 * nothing when codec is null or the state does not match. release stops an executing codec,
 * releases it and clears all three fields, so later calls become no-ops.
 */
package app.camera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

abstract class CodecController {

    private enum CodecState {
        UNINITIALIZED,
        CONFIGURED,
        EXECUTING,
        RELEASED
    }

    MediaCodec codec;
    MediaFormat format;
    MediaCodecInfo.CodecCapabilities codecCapabilities;
    private CodecState state = CodecState.UNINITIALIZED;

    private void setState(CodecState state) {
        this.state = state;
    }

    /**
     * Stopping returns the state to UNINITIALIZED; a codec that is not executing is left alone.
     */
    private void stopInternal() {
        if (codec != null && state == CodecState.EXECUTING) {
            codec.stop();
            setState(CodecState.UNINITIALIZED);
        }
    }

    void configure() {
        if (codec != null && state == CodecState.UNINITIALIZED) {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            setState(CodecState.CONFIGURED);
        }
    }

    MediaCodec getCodec() {
        return codec;
    }

    MediaFormat getFormat() {
        return format;
    }

    /**
     * Synchronized, and an IllegalStateException from stop is swallowed, so codec.release still
     * runs and codec is cleared even if stopping fails.
     */
    synchronized void release() {
        if (codec != null) {
            try {
                stopInternal();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
            setState(CodecState.RELEASED);
            codec = null;
        }
        format = null;
        codecCapabilities = null;
    }

    void start() {
        if (codec != null && state == CodecState.CONFIGURED) {
            codec.start();
            setState(CodecState.EXECUTING);
        }
    }
}
