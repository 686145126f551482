/*
 * Collects the settings a streamer needs through setters: context, state listener with its
 * handler, user agent, buffer limit, and audio and video configs. It also gives subclasses helpers
 * to check these settings and turn them into encoders. validate checks every required field and
 * logs each missing one instead of stopping at the first, then returns false if any check failed.
 * buildAudio and buildVideo log an error and return null when their config is missing, while
 * buildSecondaryVideo returns null without logging when no secondary config is set. applyConfigs
 * copies the stored audio and video configs into a CameraConfig.
 */
package app.camera;

import android.content.Context;

public abstract class StreamerBuilder {

    protected Context context;

    protected CameraConfig.StateCallback listener;

    protected String userAgent = "Larix/null";

    protected int maxBufferSize = 200;

    protected AudioConfig audioConfig;
    protected VideoConfig videoConfig;
    protected VideoConfig secondaryVideoConfig;

    protected boolean enabled;

    protected final int minBufferItems = 2;

    public StreamerBuilder() {
        enabled = true;
    }

    protected void logInfo(String message) {
        CameraConfig.log(null, CameraConfig.LogLevel.Severity.INFO, "StreamerBuilder", message);
    }

    protected void logError(String message) {
        CameraConfig.log(null, CameraConfig.LogLevel.Severity.ERROR, "StreamerBuilder", message);
    }

    protected AudioEncoder buildAudio() {
        if (audioConfig == null) {
            logError("Build failed: audio config is null");
            return null;
        }

        final AudioEncoderBuilder audioEncoderBuilder = new AudioEncoderBuilder();
        audioEncoderBuilder.setConfig(audioConfig);

        return audioEncoderBuilder.build();
    }

    protected VideoEncoder buildSecondaryVideo() {
        if (secondaryVideoConfig == null) {
            return null;
        }
        return new VideoEncoderBuilder()
                .setConfig(secondaryVideoConfig)
                .build();
    }

    protected VideoEncoder buildVideo() {
        if (videoConfig == null) {
            logError("Build failed: video config is null");
            return null;
        }

        return new VideoEncoderBuilder()
                .setConfig(videoConfig)
                .build();
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
        // Only non-null configs are logged. Passing null clears the config, and buildAudio later
        // reports that as a build failure.
        if (this.audioConfig != null) {
            logInfo(this.audioConfig.toString());
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Null configs are passed on as they are. Only audio and video are copied, not the secondary
     * video config.
     */
    protected void applyConfigs(CameraConfig streamer) {
        streamer.setAudioConfig(audioConfig);
        streamer.setVideoConfig(videoConfig);
    }

    public void setStateListener(CameraConfig.StateCallback listener) {
        this.listener = listener;
    }

    public void setMaxBufferItems(int size) {
        // Sizes below minBufferItems (2) are ignored, and the previous value (200 by default) is
        // kept.
        if (size >= minBufferItems) {
            maxBufferSize = size;
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
        if (this.videoConfig != null) {
            logInfo(this.videoConfig.toString());
        }
    }

    protected boolean validate() {
        boolean ok = true;
        if (this.context == null) {
            ok = false;
            logError("Build failed: context is null");
        }

        if (this.userAgent == null) {
            ok = false;
            logError("Build failed: user agent is null");
        }

        if (listener == null) {
            ok = false;
            logError("Build failed: Listener is null");
        }

        // Checked separately so that a listener without a handler is reported apart from a missing
        // listener. The null guard keeps this check from throwing when no listener is set.
        if (listener != null && listener.getHandler() == null) {
            ok = false;
            logError("Build failed: Listener.getHandler() must return nonnull handler");
        }

        return ok;
    }
}
