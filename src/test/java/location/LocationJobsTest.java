/*
 * Exercises the location job, the location sender and the main screen's permission flow under
 * Robolectric, checking what reaches the backend's location route for this device. Before each
 * test, start() saves a push token and turns on location and the GPS provider in the shadowed
 * platform LocationManager. Each test then grants a different set of location permissions on the
 * application shadow. Positions are fed through setLocation, and asynchronous work is waited on
 * with idle() or await(). Alarms, notifications and scheduled jobs are read back through the
 * Robolectric shadows.
 */
package location;

import static com.eldaza.android.stringr.AppTestSupport.await;
import static com.eldaza.android.stringr.AppTestSupport.dialogText;
import static com.eldaza.android.stringr.AppTestSupport.idle;
import static com.eldaza.android.stringr.AppTestSupport.launch;
import static com.eldaza.android.stringr.AppTestSupport.setLocation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import com.eldaza.android.stringr.AppTestSupport;
import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.async.framework.NoOpAsyncListener;
import com.eldaza.android.stringr.model.entity.MyLocation;
import com.eldaza.android.stringr.service.LocationJobService;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadow.api.Shadow;

import app.common.DeviceIdProvider;
import app.constants.AppConstants;
import app.persistence.PersistenceManagerProvider;
import app.persistence.PersistentProperties;
import backend.RequestRoutes;
import messaging.FcmTokenStore;

/**
 * The location jobs under Robolectric, with the device's location set in the host's
 * LocationManager, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    @Rule
    public final AppTestSupport support = new AppTestSupport();
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The platform class is written out in full because the unqualified LocationManager in this
     * package is the app's own class, used in the throttling test.
     */
    private final android.location.LocationManager host = application.getSystemService(android.location.LocationManager.class);
    private RequestRoutes routes;
    private String deviceId;

    @Before
    public void start() throws Exception {
        // Records what the backend received on its location route, keyed by device id, so tests
        // can read back the sent body or see null when nothing arrived.
        routes = support.server.requestRoutes;
        // A non-empty token lets sends go through; the throttling test overwrites it with "" to
        // check the case with no token.
        FcmTokenStore.saveToken(application, "fcm-token");
        shadowOf(host).setLocationEnabled(true);
        shadowOf(host).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // The key under which routes.getLocation finds this device's last sent location.
        deviceId = new DeviceIdProvider(application).getDeviceId();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theJobSendsTheDeviceLocationAndFinishes() throws Exception {
        shadowOf(application).grantPermissions(FINE, COARSE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationJobService service = Robolectric.setupService(LocationJobService.class);
        // Under the JobService contract, true means work continues after onStartJob returns, so
        // the finish is awaited below rather than asserted at once. The job is started with null
        // parameters.
        assertTrue(service.onStartJob(null));
        idle();
        // The position is supplied only after the job has started and the looper has idled.
        setLocation(40.7128, -74.006);
        ShadowJobService job = Shadow.extract(service);
        await(job::getIsJobFinished);
        JsonObject sent = routes.getLocation(deviceId);
        assertEquals(40.7128, sent.get("latitude").getAsDouble(), 1e-9);
        assertEquals(-74.006, sent.get("longitude").getAsDouble(), 1e-9);
        assertEquals("fcm-token", sent.get("fcmToken").getAsString());
        // Besides being sent, the position is kept in the local persistence manager.
        assertEquals(40.7128, PersistenceManagerProvider.getManager().getLocation(application).getLat(), 1e-9);
    }

    @Test
    public void withoutThePermissionTheJobFinishesAndSendsNothing() {
        // No location permission is granted here, so the job has to finish on its own within one
        // idle() without sending anything.
        LocationJobService service = Robolectric.setupService(LocationJobService.class);
        service.onStartJob(null);
        idle();
        assertTrue(((ShadowJobService) Shadow.extract(service)).getIsJobFinished());
        assertNull(routes.getLocation(deviceId));
    }

    @Test
    public void sendingNeedsAPushTokenIsThrottledAndAlwaysCompletes() throws Exception {
        // A one-element array works as a mutable counter that the anonymous listener can capture;
        // always() counts each completion whatever the outcome.
        int[] completed = {0};
        NoOpAsyncListener listener = new NoOpAsyncListener() {
            @Override
            public void always() {
                completed[0]++;
            }
        };
        LocationManager manager = LocationManager.getInstance(application);
        FcmTokenStore.saveToken(application, "");
        // With an empty token, always() has already run when the call returns, so the count is 1
        // with no wait.
        manager.sendLocationToServer(new MyLocation(1, 2), listener);
        assertEquals(1, completed[0]);
        FcmTokenStore.saveToken(application, "fcm-token");
        manager.sendLocationToServer(new MyLocation(1, 2), listener);
        // With a token the send runs asynchronously, so the second completion is awaited.
        await(() -> completed[0] == 2);
        // A send straight after a successful one completes at once, but the backend still holds
        // latitude 1 rather than 3, so this send was throttled.
        manager.sendLocationToServer(new MyLocation(3, 4), listener);
        assertEquals(3, completed[0]);
        assertEquals(1, routes.getLocation(deviceId).get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void theFirstScreenAsksForLocationAndAGrantSendsIt() throws Exception {
        MainActivity activity = launch().get();
        assertEquals("Set up your location", text(activity, R.id.tvLocationPermissionViewTitle));
        activity.findViewById(R.id.tvBtnLocationPermissionLearnMore).performClick();
        idle();
        assertTrue(text(activity, R.id.tvLocationPermissionLearnMoreTitle1).contains(AppConstants.appName));
        activity.findViewById(R.id.tvBtnLocationPermissionSet).performClick();
        idle();
        // Pressing Set removes the permission view before the system request is made.
        assertNull(activity.findViewById(R.id.tvLocationPermissionViewTitle));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only fine and coarse location are requested, with request code 302; background location
        // is not among them.
        assertEquals(302, asked.requestCode);
        assertArrayEquals(new String[] {FINE, COARSE}, asked.requestedPermissions);
        // The request is recorded as asked, and the denial test depends on this when it checks
        // that a second launch does not ask again.
        assertTrue(new PersistentProperties().hasAskedForLocationPermission(activity, FINE));

        // The grant is applied on the shadow before the result callback, so any permission check
        // made after the callback sees it.
        shadowOf(application).grantPermissions(FINE, COARSE);
        activity.onRequestPermissionsResult(302, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        setLocation(40.7128, -74.006);
        await(() -> routes.getLocation(deviceId) != null);
        // A granted permission also leaves job id 1 pending in the JobScheduler.
        assertNotNull(application.getSystemService(JobScheduler.class).getPendingJob(1));
    }

    @Test
    public void withLocationOffTheSettingsAreOfferedAndTheirResultResumesLocation() throws Exception {
        shadowOf(application).grantPermissions(FINE, COARSE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With permissions granted but location switched off, the launch opens the location source
        // settings with request code 200 instead of sending.
        shadowOf(host).setLocationEnabled(false);
        MainActivity activity = launch().get();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, asked.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        assertNull(routes.getLocation(deviceId));

        shadowOf(host).setLocationEnabled(true);
        // Returning from those settings with code 200 resumes location updates, so the next
        // position reaches the backend.
        activity.onActivityResult(200, Activity.RESULT_OK, null);
        setLocation(40.7128, -74.006);
        await(() -> routes.getLocation(deviceId) != null);
    }

    @Test
    public void aDenialShowsTheErrorAndTheNextStartDoesNotAskAgain() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.tvBtnLocationPermissionSet).performClick();
        idle();
        activity.onRequestPermissionsResult(302, new String[] {FINE, COARSE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(application.getString(R.string.error_title_no_location_permission), dialogText(R.id.tvDialogTitle));

        // Clears the dialogs Robolectric has recorded so far, so the assertion below depends on
        // the second launch.
        ShadowDialog.reset();
        MainActivity again = launch().get();
        // The second launch skips the permission view and goes straight to the error dialog.
        assertNull(again.findViewById(R.id.tvLocationPermissionViewTitle));
        assertEquals(application.getString(R.string.error_title_no_location_permission), dialogText(R.id.tvDialogTitle));
    }

    @Test
    public void remindersRunWhileThePermissionIsMissing() {
        support.logIn(support.server.addUser("ann@b.example", "secret"));
        ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
        NotificationManager notifications = application.getSystemService(NotificationManager.class);

        ActivityController<MainActivity> app = launch();
        // Destroying the activity while permission is missing schedules a repeating reminder:
        // first after 120000 ms (2 minutes) from now, then every 1200000 ms (20 minutes).
        app.pause().stop().destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarm.triggerAtTime);
        assertEquals(1200000, alarm.interval);
        alarms.fireAlarm(alarm);
        idle();
        // The reminder posts notification 102, with the app name in its title and a content intent
        // that opens MainActivity.
        Notification reminder = shadowOf(notifications).getNotification(102);
        assertTrue(reminder.extras.getString(Notification.EXTRA_TITLE).contains(application.getString(R.string.app_name)));
        assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        app = launch();
        // Launching again cancels the reminder notification and its alarm.
        assertNull(shadowOf(notifications).getNotification(102));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // With fine and background location now granted, destroying the activity schedules no new
        // reminder.
        shadowOf(application).grantPermissions(FINE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.pause().stop().destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
