/*
 * Reminds a logged-in user who lacks location permission. scheduleIfNeeded sets a repeating
 * inexact alarm that broadcasts to LocationPermissionAlarmReceiver.
 * notifyLocationPermissionMissing posts notification 102, which opens MainActivity, and
 * cancelNotifications removes both that notification and the alarm. One shared instance is reached
 * through getInstance. Its notificationManager field is assigned only in cancelNotifications and
 * showNotification, and the channel helper reads it after that. showNotificationsDisabledDialog
 * separately asks the user to turn notifications on.
 */
package app.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationCompat;

import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.receiver.LocationPermissionAlarmReceiver;

import app.logs.StringrLogger;

import app.util.AppUtils;

import location.LocationManager;

public class LocationPermissionNotifier {
    /**
     * Filled from the context on each showNotification or cancelNotifications call;
     * createNotificationChannel reads it, so it is null until one of those has run.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getInstance; the private constructor keeps callers on this single
     * instance.
     */
    private static LocationPermissionNotifier instance;

    private LocationPermissionNotifier() {
    }

    private Intent getLocationReceiverIntent(Context context) {
        return new Intent(context, LocationPermissionAlarmReceiver.class);
    }
    /**
     * Uses high importance with red lights. Calling it again with the same id does not add a
     * second channel, which lets showNotification call it every time.
     */
    private void createNotificationChannel(String channelId, String name, String description) {
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        notificationManager.createNotificationChannel(channel);
    }

    private AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    // returns null when no matching pending intent exists yet
    private PendingIntent getReceiverPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, getLocationReceiverIntent(context),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    public static LocationPermissionNotifier getInstance() {
        if (instance == null) {
            instance = new LocationPermissionNotifier();
        }
        return instance;
    }

    /**
     * Uses the same receiver and request code 0 as getReceiverPendingIntent, so the PendingIntent
     * made here is the one that lookup finds and cancelNotifications cancels.
     */
    private PendingIntent getImmutableReceiverPendingIntent(Context context) {
        Intent intent = new Intent(context, LocationPermissionAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent createMainActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the task instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private static void openAppSettings(Activity activity, View v) {
        AppUtils.openAppSettings(activity);
    }

    private static void requestNotificationPermission(ActivityResultLauncher<String> launcher, View v) {
        launcher.launch("android.permission.POST_NOTIFICATIONS");
    }

    /**
     * Times are on the elapsedRealtime clock in milliseconds. The first alarm fires 120000 ms (2
     * minutes) from now and then repeats roughly every 20 minutes. One PendingIntent holds only
     * one alarm, so the first reminder is the repeating alarm's start.
     */
    private void scheduleAlarms(Context context) {
        AlarmManager alarmManager = getAlarmManager(context);
        PendingIntent pendingIntent = getImmutableReceiverPendingIntent(context);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Registering the same PendingIntent again replaces the earlier alarm instead of adding a
        // second one, so repeated scheduleIfNeeded calls keep a single reminder.
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                elapsedRealtime + 120000,
                1200000,
                pendingIntent);
    }

    /**
     * Logged-out users get no reminders; otherwise scheduling happens only while location
     * permission is lacking.
     */
    private boolean shouldSchedule(Context context) {
        if (UserSession.isLoggedOut(context)) {
            return false;
        }
        return LocationManager.lacksLocationPermission(context);
    }

    /**
     * Cancels notification 102, the id notifyLocationPermissionMissing posts with, then the alarm.
     * The FLAG_NO_CREATE lookup gives null when nothing was scheduled, and in that case no alarm
     * is cancelled.
     */
    public void cancelNotifications(Context context) {
        StringrLogger.info("cancelNotAlwaysLocalNotifications");
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(102);
        AlarmManager alarmManager = getAlarmManager(context);
        PendingIntent pendingIntent = getReceiverPendingIntent(context);
        if (pendingIntent != null) {
            if (alarmManager != null) {
                StringrLogger.info("cancel PI");
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /**
     * Only schedules: when the conditions fail it logs and leaves any existing alarm in place, so
     * removing the alarm is left to cancelNotifications.
     */
    public void scheduleIfNeeded(Context context) {
        StringrLogger.info("scheduleNotAlwaysLocalNotificationsIfNeeded");
        if (shouldSchedule(context)) {
            StringrLogger.info("schedule");
            scheduleAlarms(context);
        } else {
            StringrLogger.info("don't schedule");
        }
    }

    /**
     * The channel is created on every call so that it exists before notify. The notification id
     * is the request code, so each notification keeps its own PendingIntent and extras.
     */
    public void showNotification(Context context, int notificationId,
                                  String title, String body, String channelId,
                                  String channelName, String description, Intent intent) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(channelId, channelName, description);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.logo_home_screen)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body);

        builder.setSound(Uri.parse(
                "android.resource://" + context.getPackageName() + "/2131558439"));

        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        builder.setLights(Color.BLUE, 500, 500);
        // Public visibility shows the full content on the lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(pendingIntent);

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * The id 102 must match the one cancelNotifications clears. The title and body resources are
     * format strings that are filled with the app name.
     */
    public void notifyLocationPermissionMissing(Context context) {
        int notificationId = 102;
        String channelId = "STRINGR_NOTIFICATION_CHANNEL_ID_102";
        String channelName = "Location Permission Not Granted";
        String channelDescription = "When not all location permissions are granted to the app, we remind you about that with a local notification.";
        String title = String.format(context.getString(R.string.notification_title_location_permissions_not_granted),
                context.getString(com.dorsara.streamer.R.string.app_name));
        String body = String.format(context.getString(R.string.notification_message_location_permissions_not_granted),
                context.getString(com.dorsara.streamer.R.string.app_name));
        Intent intent = createMainActivityIntent(context);
        showNotification(context, notificationId, title, body, channelId,
                channelName, channelDescription, intent);
    }

    public void showNotificationsDisabledDialog(Activity activity, ActivityResultLauncher<String> launcher) {
        NotificationManager nm = (NotificationManager) activity.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing to ask for when notifications are already enabled.
        if (nm.areNotificationsEnabled()) {
            return;
        }
        String message = activity.getString(R.string.error_message_no_notifications_permission);
        View.OnClickListener listener = v -> openAppSettings(activity, v);
        int okText;
        // From Android 13 (TIRAMISU) notification access is a runtime permission, so with a
        // launcher the button requests it directly and is labelled OK. On older versions, or
        // without a launcher, the button opens the app settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && launcher != null) {
            listener = v -> requestNotificationPermission(launcher, v);
            okText = com.dorsara.streamer.R.string.btn_ok;
        } else {
            okText = com.dorsara.streamer.R.string.permissions_goto_settings;
        }
        // The no-thanks button has no listener, so it only dismisses the dialog.
        new DialogHelper(activity).showCustomDialog(
                R.string.error_title_no_notifications_permission,
                message,
                okText,
                listener,
                R.string.btn_no_thanks,
                null);
    }
}
