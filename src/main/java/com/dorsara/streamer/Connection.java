/*
 * Holds one connection's settings in public mutable fields; the constructor fills only name and
 * URL, plus a few defaults.
 */
package com.dorsara.streamer;

import app.camera.CameraConfig;

public class Connection {
    public String name;
    public String url;
    public String username;
    public String password;
    public int mode;
    public Boolean active;
    public int maxbw;
    public int auth;
    public int pbkeylen;
    public String passphrase;
    public int latency;
    public Connection(String name, String url) {
        this.name = name;
        this.url = url;
        this.active = false;
        // Mode and auth are stored as enum ordinals, so reordering those enum constants changes
        // what saved values mean.
        this.mode = CameraConfig.MediaKind.AUDIO_VIDEO.ordinal();
        this.auth = CameraConfig.AuthType.DEFAULT.ordinal();
        this.pbkeylen = 16;
    }
}
