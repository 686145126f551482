package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationCallback (the real one needs the absent Play services host).
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
