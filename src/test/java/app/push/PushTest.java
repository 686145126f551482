/*
 * Drives the app's push handling under Robolectric. Each test builds a data Bundle from key/value
 * pairs and hands it to MyFirebaseMessagingService.onMessageReceived as a RemoteMessage. The test
 * then checks what the shadow NotificationManager holds, what reached the server's routes, or
 * which fragment MainActivity shows. Setup logs a user in before launching MainActivity and
 * creating the service, so every push arrives while a session and a running activity exist.
 * Notifications are read back by id: request pushes are expected under id 1 and test pushes under
 * id 2.
 */
package app.push;

import static com.eldaza.android.stringr.AppTestSupport.await;
import static com.eldaza.android.stringr.AppTestSupport.idle;
import static com.eldaza.android.stringr.AppTestSupport.launch;
import static com.eldaza.android.stringr.AppTestSupport.setLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.eldaza.android.stringr.AppTestSupport;
import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.service.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.DeviceIdProvider;
import app.logs.StringrLogger;
import app.profile.RequestDetailsFragment;
import backend.BackendServer;
import messaging.FcmTokenStore;

/**
 * Pushes delivered as the host delivers them: MyFirebaseMessagingService receives a RemoteMessage
 * built from the data bundle, while MainActivity runs against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The rule supplies the backend server and the login used by setup.
     */
    @Rule
    public final AppTestSupport support = new AppTestSupport();
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager records posted notifications, which the tests read back by id.
     */
    private final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    private BackendServer.User user;
    private MainActivity activity;
    private MyFirebaseMessagingService service;

    @Before
    public void logInAndStart() throws Exception {
        // The returned user is kept so aSendLogsPushUploadsTheLog can read back the logs the
        // server stored for that user.
        user = support.logIn(support.server.addUser("ann@b.example", "secret"));
        activity = launch().get();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /**
     * Arguments alternate key and value, so push("eventName", "test", "title", "Hello") puts two
     * entries. An odd count throws on the last key when keysAndValues[i + 1] is read. No arguments
     * give an empty bundle, which anEmptyOrUnknownPushIsDropped relies on.
     */
    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        idle();
    }

    private Notification notification(int id) {
        // Robolectric's shadow returns null when nothing was posted under that id, which
        // aSendLogsPushUploadsTheLog checks with assertNull.
        return shadowOf(notifications).getNotification(id);
    }

    private static String title(Notification notification) {
        // Throws NullPointerException when the notification has no title extra, because
        // getCharSequence then yields null.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void aRequestPushDownloadsTheRequestNotifiesAndOpensIt() throws Exception {
        push("requestId", "r-canal");

        // The check waits rather than asserting at once, because the request is fetched from the
        // server before its notification is posted.
        await(() -> notification(1) != null);
        // The check uses endsWith, so any prefix before the request's title passes.
        assertTrue(title(notification(1)).endsWith("Flooding on Canal Street"));
        // The content intent carries the push's requestId as selectedRequestId, and the await
        // below expects MainActivity to end up showing RequestDetailsFragment.
        assertEquals("r-canal", shadowOf(notification(1).contentIntent).getSavedIntent().getStringExtra("selectedRequestId"));
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RequestDetailsFragment);
    }

    @Test
    public void aTestPushShowsItsTitleOrAPlaceholder() {
        push("eventName", "test", "title", "Hello");
        assertEquals("Hello", title(notification(2)));
        assertEquals("Hello", notification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The same id 2 is reused, so the earlier notification is replaced; without a title key
        // the placeholder text becomes the title.
        push("eventName", "test");
        assertEquals("Test notification without a title.", title(notification(2)));
    }

    @Test
    public void aSendLogsPushUploadsTheLog() throws Exception {
        // This marker must later appear in the logs the server stored for the user, which shows
        // the upload includes entries written before the push.
        StringrLogger.info("push log marker");

        push("eventName", "sendLogs", "requestId", "r-canal");

        await(() -> support.server.profileRoutes.logs(user).toString().contains("push log marker"));
        // A sendLogs push posts nothing under id 1 even though it carries a requestId.
        assertNull(notification(1));
    }

    @Test
    public void anEmptyOrUnknownPushIsDropped() {
        push();
        push("eventName", "unknown");

        // Neither an empty bundle nor an unrecognised eventName may post any notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenIsStoredAndSentWithTheLocation() throws Exception {
        // Both location permissions are granted up front, so the location report can go out
        // without a permission request.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The device id is the key under which the server stores the reported location.
        String deviceId = new DeviceIdProvider(application).getDeviceId();

        service.onNewToken("token-1");
        idle();
        // The location is set after the token arrives, and the report it triggers must carry the
        // stored token.
        setLocation(40.72, -74.0);

        assertEquals("token-1", FcmTokenStore.getToken(application));
        await(() -> support.server.requestRoutes.getLocation(deviceId) != null);
        assertEquals("token-1", support.server.requestRoutes.getLocation(deviceId).get("fcmToken").getAsString());
    }
}
