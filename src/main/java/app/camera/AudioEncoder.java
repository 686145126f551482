package app.camera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;

/**
 * An AAC-LC MediaCodec encoder and the format it is set up with.
 */
class AudioEncoder extends Encoder {

    /**
     * Returns null when the codec cannot be created.
     */
    static AudioEncoder create(AudioConfig config) {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            AudioEncoder encoder = new AudioEncoder();
            encoder.codec = codec;
            encoder.format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, config.sampleRate, config.channelCount);
            encoder.format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encoder.format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
            return encoder;
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            if (codec != null) {
                codec.release();
            }
            Log.e("AudioEncoder", Log.getStackTraceString(e));
            return null;
        }
    }
}
