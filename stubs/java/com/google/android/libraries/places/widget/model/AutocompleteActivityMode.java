package com.google.android.libraries.places.widget.model;

/**
 * Stand-in for the Places autocomplete screen modes; the stand-in screen always fills the window.
 */
public enum AutocompleteActivityMode {
    FULLSCREEN, OVERLAY
}
