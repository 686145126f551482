/*
 * Records the microphone and a playback capture at the same time and mixes them into one 16-bit
 * PCM stream. initRecord creates both records and startRecording starts both. Each readData call
 * then fills the caller's buffer with the clamped sum of one read from each record, after
 * per-stream gain and mute. Effects set up by the base class attach only to the microphone record.
 */
package app.camera;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

class DualSourceRecorder extends AudioSource {
    /**
     * Per-stream gains and mute flags used in readData; the 1.0 defaults pass samples through
     * unchanged.
     */
    private float micGain = 1.0f;
    private boolean muteMic;
    private float playbackGain = 1.0f;
    private AudioRecord playbackRecord;
    private boolean mutePlayback;
    private byte[] micBuffer;
    private byte[] playbackBuffer;
    private short[] micSamples;
    private short[] playbackSamples;
    private short[] mixedSamples;
    private int bufferLength;

    DualSourceRecorder(StreamBuffer streamBuffer, int audioSource, AudioDeviceInfo deviceInfo,
                       AudioPlaybackCaptureConfiguration captureConfiguration, Encoder encoder, float gain,
                       Map effectMap, int microphoneDirection, CameraConfig.StateCallback stateCallback,
                       CameraConfig.Reporter reporter, AudioManager audioManager) {
        super(streamBuffer, audioSource, deviceInfo, captureConfiguration, encoder, gain, effectMap,
                microphoneDirection, stateCallback, reporter, audioManager);
    }

    @Override
    protected void startRecording() {
        super.startRecording();
        playbackRecord.startRecording();
    }

    @Override
    protected void applyGain(short[] samples, float gain) {
        // Gains between 0.99 and 1.01 count as unity and leave the samples unscaled.
        if (gain < 0.99 || gain > 1.01) {
            super.applyGain(samples, gain);
        }
    }

    @Override
    protected int readData(byte[] buffer) {
        int length = buffer.length;
        // Scratch arrays are reused and only reallocated when the caller's buffer size changes.
        // Samples are 16-bit, so a 4096-byte buffer gives 2048 samples.
        if (bufferLength != length) {
            micBuffer = new byte[length];
            playbackBuffer = new byte[length];
            int sampleLength = length / 2;
            micSamples = new short[sampleLength];
            playbackSamples = new short[sampleLength];
            mixedSamples = new short[sampleLength];
            bufferLength = length;
        }
        micRecord.read(micBuffer, 0, length);
        playbackRecord.read(playbackBuffer, 0, length);
        // Bytes are read as 16-bit samples in native byte order, the same order used to write the
        // mix back into the caller's buffer.
        ByteBuffer.wrap(micBuffer).order(ByteOrder.nativeOrder()).asShortBuffer().get(micSamples);
        ByteBuffer.wrap(playbackBuffer).order(ByteOrder.nativeOrder()).asShortBuffer().get(playbackSamples);
        applyGain(micSamples, micGain);
        applyGain(playbackSamples, playbackGain);
        for (int index = 0; index < length / 2; index++) {
            int micSample = muteMic ? 0 : micSamples[index];
            int playbackSample = mutePlayback ? 0 : playbackSamples[index];
            int mixed = micSample + playbackSample;
            // Sums are clamped to the 16-bit range instead of wrapping, so 30000 + 10000 = 40000
            // becomes 32767.
            if (mixed < -32768) {
                mixedSamples[index] = -32768;
            } else if (mixed > 32767) {
                mixedSamples[index] = 32767;
            } else {
                mixedSamples[index] = (short) mixed;
            }
        }
        ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).asShortBuffer().put(mixedSamples);
        // Reports the whole buffer as filled, regardless of what either read returned.
        return length;
    }

    @Override
    protected void release() {
        // The playback record is freed here; the base then releases the effects, the microphone
        // record and the callback.
        if (playbackRecord != null) {
            playbackRecord.release();
            playbackRecord = null;
        }
        super.release();
    }

    @Override
    protected void initRecord(int sampleRate, int channelConfig, int audioFormat, int minBufferSize) throws Exception {
        // The microphone record gets no capture configuration and the playback record gets
        // captureConfig. Below API 29 that configuration is ignored and both records read
        // audioSource.
        micRecord = createAudioRecord(audioSource, sampleRate, channelConfig, audioFormat, minBufferSize, null);
        if (micRecord.getState() != 1) {
            throw new Exception();
        }
        playbackRecord = createAudioRecord(audioSource, sampleRate, channelConfig, audioFormat, minBufferSize, captureConfig);
        if (playbackRecord.getState() != 1) {
            throw new Exception();
        }
    }
}
