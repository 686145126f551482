package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps LatLng (the maps library needs the absent Play services host):
 * a point in degrees, with only the members the app uses.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
