package app.streaming;

import java.util.Map;

/**
 * A change to the streaming config pushed while streaming. Values it does not carry are null.
 */
public class StreamingConfigUpdate {
    String configId;
    String resolution;
    Integer fps;
    Integer latency;
    Boolean focusMode;
    Boolean hevcEnabled;
    Boolean hevcPreferred;
    Integer avcBitRate;
    Integer hevcBitRate;

    /**
     * From the fields of a pushed document; numbers may come as any Number.
     */
    public static StreamingConfigUpdate fromMap(Map<String, Object> fields) {
        StreamingConfigUpdate update = new StreamingConfigUpdate();
        update.configId = (String) fields.get("configId");
        update.resolution = (String) fields.get("resolution");
        update.fps = toInteger(fields.get("fps"));
        update.latency = toInteger(fields.get("latency"));
        update.focusMode = (Boolean) fields.get("focusMode");
        update.hevcEnabled = (Boolean) fields.get("hevcEnabled");
        update.hevcPreferred = (Boolean) fields.get("hevcPreferred");
        update.avcBitRate = toInteger(fields.get("avcBitRate"));
        update.hevcBitRate = toInteger(fields.get("hevcBitRate"));
        return update;
    }

    private static Integer toInteger(Object value) {
        return value == null ? null : ((Number) value).intValue();
    }

    public String getConfigId() {
        return configId;
    }

    /**
     * Only the bit rates can change on a running stream; any other value needs a new one.
     */
    public boolean requiresRestart() {
        return resolution != null || fps != null || latency != null || focusMode != null
                || hevcEnabled != null || hevcPreferred != null;
    }
}
