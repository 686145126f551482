/*
 * Turns the VideoConfig given to setConfig into a VideoEncoder. It logs and returns null when
 * config or its size is missing, or when the encoder cannot be created.
 */
package app.camera;

import android.util.Log;

class VideoEncoderBuilder {

    private VideoConfig config;

    VideoEncoder build() {
        if (config == null) {
            Log.e("VideoEncoderBuilder", "Build failed: video config is null");
            return null;
        }
        if (config.size == null) {
            Log.e("VideoEncoderBuilder", "Build failed: video size is null");
            return null;
        }
        // config.codec is passed as the mime type; the remaining fields are copied onto the
        // encoder only when creation succeeded.
        VideoEncoder videoEncoder = VideoEncoder.create(config.codec, config.size);
        if (videoEncoder != null) {
            videoEncoder.setFrameRate(config.fps);
            videoEncoder.setBitrate(config.bitRate);
            videoEncoder.setBitrateMode(config.bitrateMode);
            videoEncoder.setIFrameInterval(config.keyFrameInterval);
            videoEncoder.setProfileLevel(config.profileLevel);
            videoEncoder.setConfigured(config.configured);
        }
        return videoEncoder;
    }

    VideoEncoderBuilder setConfig(VideoConfig config) {
        this.config = config;
        return this;
    }
}
