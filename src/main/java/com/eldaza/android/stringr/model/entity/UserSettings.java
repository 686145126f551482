/*
 * Holds the user's search radius in miles, defaulting to 20, with 9999 standing for worldwide.
 * Instances come only from getDefaultSettings, and setRadius accepts any int.
 */
package com.eldaza.android.stringr.model.entity;

public class UserSettings {
    public static final Integer[] availableRadiusValuesInMiles = {20, 50, 100, 500, 9999};
    public static final int radiusWorldwide = 9999;
    private int radius = 20;

    private UserSettings() {
    }

    public static UserSettings getDefaultSettings() {
        return new UserSettings();
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radiusInMiles) {
        this.radius = radiusInMiles;
    }
}
