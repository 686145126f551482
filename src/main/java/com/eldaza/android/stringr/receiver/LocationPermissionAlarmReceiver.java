/*
 * Logs each received broadcast, then passes the receiving context to the
 * LocationPermissionNotifier singleton so it can report that location permission is missing; the
 * intent's contents are ignored.
 */
package com.eldaza.android.stringr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.LocationPermissionNotifier;

import app.logs.StringrLogger;

/**
 * When the alarm fires, notifies that location permission is missing.
 */
public class LocationPermissionAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        StringrLogger.info("LocationPermissionAlarmReceiver.onReceive");
        LocationPermissionNotifier.getInstance().notifyLocationPermissionMissing(context);
    }
}
