package app.camera;

import android.os.Handler;
import android.util.Log;

/**
 * The streamer's shared types, seen by the screen as {@code camera.Streamer}, which implements
 * this; the streamer takes its audio and video configs through it.
 */
public interface CameraConfig {

    void setAudioConfig(AudioConfig audioConfig);

    void setVideoConfig(VideoConfig videoConfig);

    /**
     * Logs message under tag at the given level; context may be null.
     */
    static void log(Object context, LogLevel.Severity severity, String tag, String message) {
        int priority = severity == LogLevel.Severity.ERROR ? Log.ERROR
                : severity == LogLevel.Severity.WARN ? Log.WARN : Log.INFO;
        Log.println(priority, tag, message);
    }

    interface LogLevel {
        enum Severity {INFO, WARN, ERROR}
    }

    class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Long side over short side, e.g. 1.78 for 720x1280 as for 1280x720.
         */
        public double getLandscapeAspectRatio() {
            return Math.max(width, height) / (double) Math.min(width, height);
        }

        public double getPortraitAspectRatio() {
            return Math.min(width, height) / (double) Math.max(width, height);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Size && ((Size) obj).width == width && ((Size) obj).height == height;
        }

        @Override
        public int hashCode() {
            return width * 31 + height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    /**
     * A camera's frame rate range in frames per second.
     */
    class FpsRange {
        public final int lower;
        public final int upper;

        public FpsRange(int lower, int upper) {
            this.lower = lower;
            this.upper = upper;
        }

        @Override
        public String toString() {
            return "[" + lower + ", " + upper + "]";
        }
    }

    enum SessionState {STOPPED, STARTED, FAILED, ENCODER_FAIL}

    enum SessionPhase {INITIALIZED, CONNECTED, SETUP, RECORD, DISCONNECTED}

    enum ResultCode {SUCCESS, UNKNOWN_FAIL, AUTH_FAIL, CONN_FAIL}

    enum MediaKind {AUDIO_VIDEO, AUDIO_ONLY, VIDEO_ONLY}

    enum AuthType {DEFAULT}

    enum Layout {PICTURE_IN_PICTURE}

    enum ViewFit {FULL_VIEW}

    /**
     * The streamer's listener. Every callback is posted to getHandler().
     */
    interface StateCallback extends Encoder.SnapshotListener {
        void onVideoCaptureStateChanged(SessionState state);

        void onAudioCaptureStateChanged(SessionState state);

        /**
         * A connection's phase, with the reason when it ends.
         */
        void onConnectionStateChanged(int connectionId, SessionPhase phase, ResultCode result);
    }

    interface ErrorCallback {
    }

    interface Reporter {
    }
}
