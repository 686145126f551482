package app.streaming;

import java.io.Serializable;

/**
 * The live-stream settings that a check-in returns (read from its JSON by name); the streaming
 * issue gives it its other members.
 */
public class StreamingConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String serverUrl;
    private String streamName;
    private String streamKey;

    public String getServerUrl() {
        return serverUrl;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getStreamKey() {
        return streamKey;
    }
}
