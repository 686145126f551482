/*
 * Abstract audio renderer over VolumeControl: subclasses configure and reformat the output,
 * release it, and implement applyGray between two int handles.
 */
package app.camera;

public abstract class AudioRendererBase extends VolumeControl {
    public abstract void configure(int format, int channelCount, float volume1, float volume2, boolean interleaved, int sampleRate);
    public abstract void setFormat(int channelCount, int sampleRate);
    public abstract void release();
    public abstract void applyGray(int srcTex, int destTex);
}
