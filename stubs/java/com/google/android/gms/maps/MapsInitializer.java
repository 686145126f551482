package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps initializer (the maps library needs the absent Play services host):
 * the plain map needs no set-up.
 */
public final class MapsInitializer {

    public static int initialize(Context context) {
        return 0;
    }
}
