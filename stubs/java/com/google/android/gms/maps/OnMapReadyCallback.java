package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps ready callback (the maps library needs the absent Play services host).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
