package camera;

import app.camera.CameraConfig;
import app.camera.SrtConfig;

/**
 * What the streaming screen drives: video and audio capture into one stream, and the controls
 * applied while it runs. The streamer's types (Size, SessionState, ...) come from CameraConfig.
 */
public abstract class Streamer implements CameraConfig {

    public abstract void startVideoCapture();

    public abstract void stopVideoCapture();

    public abstract void startAudioCapture();

    public abstract void stopAudioCapture();

    /**
     * Stops everything; the streamer cannot be used afterwards.
     */
    public abstract void release();

    /**
     * Changes the video bit rate of the running encoder, in bits per second.
     */
    public abstract void setBitrate(int bitrate);

    /**
     * Turns the torch of the active camera on or off.
     */
    public abstract void toggleTorch();

    public abstract void setMute(boolean mute);

    public abstract boolean isMuted();

    /**
     * Asks the active camera for another frame rate range.
     */
    public abstract void setFpsRange(FpsRange range);

    /**
     * How many encoded frames wait in the stream buffer behind the sender's last read.
     */
    public abstract long getSendBacklog();

    /**
     * Starts sending the stream to the SRT server config names; returns the connection's id, or
     * -1. Its phases reach the listener's onConnectionStateChanged.
     */
    public abstract int createConnection(SrtConfig config);

    public abstract void releaseConnection(int connectionId);
}
