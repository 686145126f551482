package app.camera;

import android.media.MediaCodecInfo;

/**
 * What the video encoder is set up with.
 */
public class VideoConfig {
    /**
     * The MIME type, e.g. "video/avc".
     */
    public String codec;
    public CameraConfig.Size size;
    public float fps;
    /**
     * Seconds between key frames.
     */
    public int keyFrameInterval;
    public int bitRate;
    /**
     * -1 leaves the encoder's default.
     */
    public int bitrateMode = -1;
    /**
     * Null leaves the encoder's default.
     */
    public MediaCodecInfo.CodecProfileLevel profileLevel;
    public boolean configured;

    @Override
    public String toString() {
        return "codec=" + codec + ";size=" + size + ";fps=" + fps + ";keyFrameInterval=" + keyFrameInterval
                + ";bitRate=" + bitRate;
    }

    /**
     * How the camera picture is turned into the video: kept landscape, turned to portrait, or
     * turned upside down.
     */
    public static class OrientationMode {
        public static final int ROTATE_LANDSCAPE = 0;
        public static final int ROTATE_PORTRAIT = 1;
        public static final int FLIP = 2;
        public static final int DEFAULT = ROTATE_LANDSCAPE;
        public static final int ROTATED = ROTATE_PORTRAIT;
    }
}
