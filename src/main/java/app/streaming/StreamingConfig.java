package app.streaming;

import java.io.Serializable;
import java.util.Date;

/**
 * Where and how to stream live: the SRT ingest, the streaming control API and the encoder
 * settings, as the server sends them on check-in. Rates are in kbps.
 */
public class StreamingConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String apiHost;
    private String accountId;
    private String serverUrl;
    private String streamName;
    private String streamKey;
    private int latency;
    private String resolution;
    private boolean focusMode;
    private String configId;
    private Date lastUpdated;
    private boolean hevcEnabled;
    private boolean hevcPreferred;
    private int avcBitRate;
    private int hevcBitRate;
    private int fps;

    public String getApiHost() {
        return apiHost;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * The SRT URL, srt://host:port.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getStreamKey() {
        return streamKey;
    }

    /**
     * SRT latency in ms.
     */
    public int getLatency() {
        return latency;
    }

    /**
     * A label such as "1080p" or "720p".
     */
    public String getResolution() {
        return resolution;
    }

    /**
     * True for continuous focus.
     */
    public boolean getFocusMode() {
        return focusMode;
    }

    public String getConfigId() {
        return configId;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isHevcEnabled() {
        return hevcEnabled;
    }

    public boolean isHevcPreferred() {
        return hevcPreferred;
    }

    public int avcBitRate() {
        return avcBitRate;
    }

    public int hevcBitRate() {
        return hevcBitRate;
    }

    public int fps() {
        return fps;
    }

    /**
     * Takes every value the update carries, and its id.
     */
    public void applyUpdate(StreamingConfigUpdate update) {
        configId = update.configId;
        if (update.resolution != null) {
            resolution = update.resolution;
        }
        if (update.fps != null) {
            fps = update.fps;
        }
        if (update.latency != null) {
            latency = update.latency;
        }
        if (update.focusMode != null) {
            focusMode = update.focusMode;
        }
        if (update.hevcEnabled != null) {
            hevcEnabled = update.hevcEnabled;
        }
        if (update.hevcPreferred != null) {
            hevcPreferred = update.hevcPreferred;
        }
        if (update.avcBitRate != null) {
            avcBitRate = update.avcBitRate;
        }
        if (update.hevcBitRate != null) {
            hevcBitRate = update.hevcBitRate;
        }
        lastUpdated = new Date();
    }
}
