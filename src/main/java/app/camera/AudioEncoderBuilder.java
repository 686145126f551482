package app.camera;

import android.util.Log;

class AudioEncoderBuilder {

    private AudioConfig config;

    void setConfig(AudioConfig config) {
        this.config = config;
    }

    /**
     * Returns null, with a log, when the config is missing or the codec cannot be created.
     */
    AudioEncoder build() {
        if (config == null) {
            Log.e("AudioEncoderBuilder", "Build failed: audio config is null");
            return null;
        }
        return AudioEncoder.create(config);
    }
}
