package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services' LocationServices (the real client needs the absent Play services
 * host): hands out the location and settings clients, which read Android's LocationManager.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
