/*
 * Wraps a MediaCodec video encoder and the MediaFormat it is configured with. create builds both
 * from a mime type and size, and the setters edit only the format, while setRuntimeBitrate changes
 * the bitrate of a running codec. The input surface is made on demand and attached in configure.
 * release frees the codec through the parent and then the surface.
 */
package app.camera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

class VideoEncoder extends CodecController {

    private boolean configured;
    private Surface inputSurface;

    VideoEncoder(MediaCodec codec, MediaFormat format, MediaCodecInfo.CodecCapabilities codecCapabilities) {
        // All three are required; create releases the codec itself if this throws.
        if (codec == null || format == null || codecCapabilities == null) {
            throw new IllegalArgumentException();
        }
        this.codec = codec;
        this.format = format;
        this.codecCapabilities = codecCapabilities;
    }

    static VideoEncoder create(String mimeType, CameraConfig.Size size) {
        VideoEncoder videoEncoder = null;
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(mimeType);
            MediaCodecInfo.CodecCapabilities codecCapabilities = codec.getCodecInfo().getCapabilitiesForType(mimeType);
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, size.width, size.height);
            videoEncoder = new VideoEncoder(codec, format, codecCapabilities);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            if (codec != null) {
                codec.release();
            }
            Log.e("VideoEncoder", Log.getStackTraceString(e));
        }
        return videoEncoder;
    }

    void setRuntimeBitrate(int bitrate) {
        if (codec == null) {
            return;
        }
        try {
            Bundle param = new Bundle();
            // Takes effect on the running codec, unlike setBitrate, which only edits the format.
            param.putInt("video-bitrate", bitrate);
            codec.setParameters(param);
        } catch (IllegalStateException e) {
            Log.e("VideoEncoder", Log.getStackTraceString(e));
        }
    }

    /**
     * The surface the encoder takes its frames from. It exists before the codec is configured,
     * so that a renderer can be set up first; null where the platform gives none.
     */
    Surface getInputSurface() {
        if (inputSurface == null) {
            inputSurface = MediaCodec.createPersistentInputSurface();
        }
        return inputSurface;
    }

    @Override
    void configure() {
        super.configure();
        // The surface is attached only if getInputSurface was called before configure.
        if (codec != null && inputSurface != null) {
            codec.setInputSurface(inputSurface);
        }
    }

    @Override
    synchronized void release() {
        super.release();
        if (inputSurface != null) {
            inputSurface.release();
            // Cleared so that a later getInputSurface makes a fresh surface.
            inputSurface = null;
        }
    }

    /**
     * Only reports the flag given to setConfigured; configure does not change it.
     */
    boolean isConfigured() {
        return configured;
    }

    void setBitrate(int bitrate) {
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
    }

    void setBitrateMode(int bitrateMode) {
        // -1 leaves the format's bitrate mode as it is.
        if (bitrateMode == -1) {
            return;
        }
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
    }

    void setConfigured(boolean configured) {
        this.configured = configured;
    }

    void setFrameRate(float frameRate) {
        // Frame rate and capture rate get the same value.
        format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setFloat(MediaFormat.KEY_CAPTURE_RATE, frameRate);
    }

    void setIFrameInterval(int iFrameInterval) {
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
    }

    void setProfileLevel(MediaCodecInfo.CodecProfileLevel profileLevel) {
        // A null profile level leaves both keys unset.
        if (profileLevel == null) {
            return;
        }
        format.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile);
        format.setInteger(MediaFormat.KEY_LEVEL, profileLevel.level);
    }
}
