package com.google.android.libraries.places.api;

import android.content.Context;

/**
 * Stand-in for Google Places (which needs the Play services host): place search is answered by
 * Android's Geocoder, which needs no key, so initializing only keeps the key.
 */
public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }
}
