/*
 * Keeps the app in the foreground during an upload: each start command creates the high-importance
 * channel and calls startForeground with a fixed-ID notification whose tap opens MainActivity with
 * the upload action, and onDestroy cancels it. onCreate must run first, since it obtains the
 * NotificationManager the other steps use.
 */
package com.eldaza.android.stringr.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;

/**
 * Foreground service that shows a notification while an upload is in progress.
 */
public class UploadService extends Service {
    final String channelId= "MY_TRACKS_NOTIFICATION_CHANNEL_ID_2";
    final String channelName = "Upload in progress";
    final String channelDescription= "Indicates that there is an upload in progress";
    /**
     * The same ID is used for startForeground and for the cancel in onDestroy, so both refer to
     * one notification.
     */
    final int notificationId = 402;
    NotificationManager notificationManager;

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        super.onCreate();
    }

    void showForegroundNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.logo_home_screen)
                        .setContentTitle(getString(R.string.notification_title_upload_in_progress))
                        .setContentText(getString(R.string.notification_message_upload_in_progress));

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("INTENT_ACTION_OPEN_UPLOAD_FRAGMENT");
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the stack and
        // delivers the intent to it, instead of stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // UPDATE_CURRENT replaces the extras of an existing matching PendingIntent; FLAG_IMMUTABLE
        // keeps senders from filling in the intent.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        Notification notification=builder.build();
        startForeground(notificationId, notification);
    }

    void createNotificationChannel() {
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
        mChannel.setDescription(channelDescription);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        notificationManager.createNotificationChannel(mChannel);
    }

    void startForegroundUpload() {
        // The channel must exist before a notification built for channelId is posted, so this
        // order matters.
        createNotificationChannel();
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundUpload();
        // START_STICKY lets the system recreate the service after killing it; the intent may then
        // be null, which is unused here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        notificationManager.cancel(notificationId);
    }

}
