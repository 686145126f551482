/*
 * Mutable SRT connection settings: the mode defaults to audio and video, and the idle timeout
 * defaults to 5000.
 */
package app.camera;

public class SrtConfig {
    public String host;
    public int port;
    public String passphrase;
    public int pbkeyLength;
    public int latency;
    public String streamId;
    public int retransmitAlgo;
    public int maxBandwidth;
    public int idleTimeout;
    public CameraConfig.MediaKind mode = CameraConfig.MediaKind.AUDIO_VIDEO;
    public int maxPayloadSize;
    
    public SrtConfig() {
        this.idleTimeout = 5000;
    }
    
    @Override
    public String toString() {
        // Shows only whether a passphrase is set, false for null or empty, so the text never
        // includes the passphrase itself.
        return "host=" + this.host + ";port=" + this.port + ";mode=" + this.mode + ";has passphrase=" + (this.passphrase != null && !this.passphrase.isEmpty()) + ";pbkeylen=" + this.pbkeyLength + ";latency=" + this.latency + ";streamid=" + this.streamId + ";retransmitalgo=" + this.retransmitAlgo + ";maxbw=" + this.maxBandwidth + ";idleTimeout=" + this.idleTimeout;
    }
}
