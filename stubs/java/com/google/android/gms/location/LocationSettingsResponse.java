package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationSettingsResponse (the real one needs the absent Play
 * services host): the settings satisfy the request.
 */
public class LocationSettingsResponse {
}
