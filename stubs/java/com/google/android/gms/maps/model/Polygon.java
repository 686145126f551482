package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for a Google Maps polygon (the maps library needs the absent Play services host): its
 * points and the look the code gives it.
 */
public final class Polygon {
    private final List<LatLng> points;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;

    public Polygon(List<LatLng> points) {
        this.points = points;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }
}
