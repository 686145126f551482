package app.camera;

/**
 * What the microphone records and the AAC encoder is set up with.
 */
public class AudioConfig {
    /**
     * A MediaRecorder.AudioSource value.
     */
    public int audioSource;
    public int sampleRate;
    public int channelCount;
    public int bitRate;

    /**
     * The AAC bit rate for a budget of bitsPerSample compressed bits per sample and channel, e.g.
     * 44100 Hz, mono, 2 bits: 88200.
     */
    public static int bitRate(int sampleRate, int channelCount, int bitsPerSample) {
        return sampleRate * channelCount * bitsPerSample;
    }

    @Override
    public String toString() {
        return "audioSource=" + audioSource + ";sampleRate=" + sampleRate + ";channelCount=" + channelCount
                + ";bitRate=" + bitRate;
    }
}
