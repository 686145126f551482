package com.eldaza.android.stringr.model.entity;

import java.io.Serializable;

/**
 * A point with the time it was taken, in epoch milliseconds (0 when unknown). The address parts
 * stay null unless a job fills them.
 */
public class MyLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double lat;
    private final double lng;
    private final long time;
    private String addressLine;
    private String city;
    private String state;
    private String country;

    public MyLocation(double lat, double lng) {
        this(lat, lng, 0);
    }

    public MyLocation(double lat, double lng, long time) {
        this.lat = lat;
        this.lng = lng;
        this.time = time;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getTime() {
        return time;
    }

    /**
     * The point as an Android Location, e.g. to measure distances.
     */
    public android.location.Location asLocation() {
        android.location.Location location = new android.location.Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        return location;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        return "MyLocation [lat=" + lat + ", lng=" + lng + ", time=" + time + "]";
    }
}
