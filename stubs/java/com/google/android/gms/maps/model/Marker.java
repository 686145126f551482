package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps marker (the maps library needs the absent Play services host).
 */
public final class Marker {
    private final LatLng position;
    private final String title;

    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
