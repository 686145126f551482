package com.google.android.libraries.places.api.model;

/**
 * Stand-in for the Places type filter: the Geocoder stand-in answers addresses only.
 */
public enum TypeFilter {
    ADDRESS
}
