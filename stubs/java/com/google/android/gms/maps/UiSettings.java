package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps UI settings (the maps library needs the absent Play services host).
 */
public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
