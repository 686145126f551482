package app.camera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records PCM from a subclass and encodes it to AAC into the stream buffer. The encoder calls
 * back on the input's own thread: each free input buffer is filled with the next read, and each
 * output buffer becomes an audio frame.
 */
abstract class AudioInput {
    private static final String TAG = "AudioInput";

    /**
     * Multiplies every sample; 0 mutes.
     */
    protected float gain = 1;

    private final StreamBuffer streamBuffer;
    private final Encoder encoder;
    private final CameraConfig.StateCallback stateCallback;
    private HandlerThread thread;
    private Handler handler;
    private byte[] readBuffer;
    private long frameCounter = 1;
    private CameraConfig.SessionState state = CameraConfig.SessionState.STOPPED;

    AudioInput(StreamBuffer streamBuffer, Encoder encoder, CameraConfig.StateCallback stateCallback, CameraConfig.Reporter reporter) {
        this.streamBuffer = streamBuffer;
        this.encoder = encoder;
        this.stateCallback = stateCallback;
    }

    /**
     * Opens the recording; it throws when the device cannot record.
     */
    abstract void startCapture(int sampleRate, int channelConfig, int audioFormat, int minBufferSize) throws Exception;

    /**
     * Reads PCM into buffer and returns the number of bytes read, or a negative error.
     */
    protected abstract int readData(byte[] buffer);

    protected void release() {
    }

    void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Scales 16-bit samples in place, clipping to the 16-bit range.
     */
    protected void applyGain(short[] samples, float gain) {
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * gain)));
        }
    }

    /**
     * Starts recording and encoding on the input's thread; STARTED or FAILED is reported.
     */
    void start(AudioConfig config) {
        thread = new HandlerThread("com.example.streamer.audio");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(() -> {
            try {
                int channelConfig = config.channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
                int minBufferSize = AudioRecord.getMinBufferSize(config.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                startCapture(config.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                // One AAC frame holds 1024 samples per channel.
                readBuffer = new byte[1024 * 2 * config.channelCount];
                encoder.getCodec().setCallback(codecCallback, handler);
                encoder.configure();
                encoder.start();
                setState(CameraConfig.SessionState.STARTED);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                setState(e instanceof MediaCodec.CodecException ? CameraConfig.SessionState.ENCODER_FAIL : CameraConfig.SessionState.FAILED);
            }
        });
    }

    /**
     * Stops the encoder and the recording on the input's thread, waits for it, then reports
     * STOPPED.
     */
    void stop() {
        if (thread == null) {
            return;
        }
        handler.post(() -> {
            encoder.release();
            release();
        });
        thread.quitSafely();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        handler = null;
        setState(CameraConfig.SessionState.STOPPED);
    }

    private void setState(CameraConfig.SessionState newState) {
        if (newState == state) {
            return;
        }
        state = newState;
        if (stateCallback != null && stateCallback.getHandler() != null) {
            stateCallback.getHandler().post(() -> stateCallback.onAudioCaptureStateChanged(newState));
        }
    }

    private final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            int length = readData(readBuffer);
            if (length < 0) {
                Log.e(TAG, "Audio read failed: " + length);
                setState(CameraConfig.SessionState.FAILED);
                return;
            }
            if (gain != 1) {
                short[] samples = new short[length / 2];
                ByteBuffer pcm = ByteBuffer.wrap(readBuffer, 0, length).order(ByteOrder.nativeOrder());
                pcm.asShortBuffer().get(samples);
                applyGain(samples, gain);
                pcm.asShortBuffer().put(samples);
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(readBuffer, 0, length);
            codec.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, 0);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            ByteBuffer output = codec.getOutputBuffer(index);
            output.position(info.offset);
            output.limit(info.offset + info.size);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                parseHeader(output);
            } else if (info.size > 0) {
                Frame frame = Frame.createAudio(frameCounter++, info.size);
                output.get(frame.getBuffer(), 0, info.size);
                frame.setPresentationTime(info.presentationTimeUs);
                frame.setFlags(info.flags);
                streamBuffer.addFrame(frame);
            }
            codec.releaseOutputBuffer(index, false);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            if (!e.isTransient()) {
                setState(CameraConfig.SessionState.ENCODER_FAIL);
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            ByteBuffer csd = format.getByteBuffer("csd-0");
            if (csd != null) {
                parseHeader(csd.duplicate());
            }
        }
    };

    /**
     * The AudioSpecificConfig, which the stream buffer parses into the AAC header.
     */
    private void parseHeader(ByteBuffer config) {
        StreamBuffer.AacHeader header = new StreamBuffer.AacHeader();
        header.header = new byte[config.remaining()];
        config.get(header.header);
        streamBuffer.parseAacHeader(header);
    }
}
