package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.User;
import com.eldaza.android.stringr.service.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import app.auth.AuthToken;
import app.common.DeviceIdProvider;
import app.common.UserSession;
import app.logs.StringrLogger;
import app.profile.RequestDetailsFragment;
import app.session.ServerSessionFactory;
import app.util.AppUtils;
import backend.BackendServer;
import messaging.FcmTokenStore;

/**
 * Pushes delivered as the host delivers them: MyFirebaseMessagingService receives a RemoteMessage
 * built from the data bundle, while MainActivity runs against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    private BackendServer server;
    private BackendServer.User user;
    private MainActivity activity;
    private MyFirebaseMessagingService service;

    @Before
    public void logInAndStart() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("stringr.baseUrl", server.getBaseUrl());
        user = server.addUser("ann@b.example", "secret");
        AppUtils.getAppPreferences(application).edit().putBoolean("intro", true).commit();
        ServerSessionFactory.saveSession(application, new AuthToken(server.openSession(user).toString()));
        UserSession.getInstance().setUser(application, new User(user.id, user.email));
        ReflectionHelpers.setStaticField(location.LocationManager.class, "instance", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("stringr.baseUrl");
        UserSession.getInstance().clearUser(application);
        ServerSessionFactory.clear(application);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void aRequestPushDownloadsTheRequestNotifiesAndOpensIt() throws Exception {
        push("requestId", "r-canal");

        await(() -> notification(1) != null);
        assertTrue(title(notification(1)).endsWith("Flooding on Canal Street"));
        assertEquals("r-canal", shadowOf(notification(1).contentIntent).getSavedIntent().getStringExtra("selectedRequestId"));
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RequestDetailsFragment);
    }

    @Test
    public void aTestPushShowsItsTitleOrAPlaceholder() {
        push("eventName", "test", "title", "Hello");
        assertEquals("Hello", title(notification(2)));
        assertEquals("Hello", notification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        push("eventName", "test");
        assertEquals("Test notification without a title.", title(notification(2)));
    }

    @Test
    public void aSendLogsPushUploadsTheLog() throws Exception {
        StringrLogger.info("push log marker");

        push("eventName", "sendLogs", "requestId", "r-canal");

        await(() -> server.profileRoutes.logs(user).toString().contains("push log marker"));
        assertNull(notification(1));
    }

    @Test
    public void anEmptyOrUnknownPushIsDropped() {
        push();
        push("eventName", "unknown");

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenIsStoredAndSentWithTheLocation() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.72);
        here.setLongitude(-74.0);
        here.setTime(System.currentTimeMillis());
        String deviceId = new DeviceIdProvider(application).getDeviceId();

        service.onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        assertEquals("token-1", FcmTokenStore.getToken(application));
        await(() -> server.requestRoutes.getLocation(deviceId) != null);
        assertEquals("token-1", server.requestRoutes.getLocation(deviceId).get("fcmToken").getAsString());
    }
}
