/*
 * Returns a per-install identifier: the saved one if there is one, otherwise a fresh random UUID
 * that is stored before it is returned, so later calls get the same value.
 */
package app.common;

import android.content.Context;

import app.logs.StringrLogger;

import app.persistence.PersistentProperties;

import java.util.UUID;

public class DeviceIdProvider {
    private final Context context;
    public DeviceIdProvider(Context context) {
        this.context = context;
    }
    public String getDeviceId() {
        PersistentProperties props = new PersistentProperties();
        String deviceId = props.getDeviceId(context);
        // A null from storage means no id was saved yet, and only then is a new one made.
        if (deviceId == null) {
            deviceId = generateDeviceId();
            props.setDeviceId(context, deviceId);
        }
        return deviceId;
    }
    private String generateDeviceId() {
        String id = UUID.randomUUID().toString();
        StringrLogger.info("DeviceId generated: " + id);
        return id;
    }
}
