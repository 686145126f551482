package app.streaming;

import java.io.Serializable;

/**
 * The live-stream settings that a check-in returns; the streaming issue gives it its members.
 */
public class StreamingConfig implements Serializable {
    private static final long serialVersionUID = 1L;
}
