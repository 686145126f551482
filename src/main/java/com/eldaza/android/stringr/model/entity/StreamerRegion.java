/*
 * Holds a region name, a host and a long date, set once in the constructor and exposed only
 * through getters, with no setters.
 */
package com.eldaza.android.stringr.model.entity;

public class StreamerRegion {

    private String region;
    private String host;
    private long date;

    public StreamerRegion(String region, String host, long date) {
        this.region = region;
        this.host = host;
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public String getHost() {
        return host;
    }

    public String getRegion() {
        return region;
    }

}
