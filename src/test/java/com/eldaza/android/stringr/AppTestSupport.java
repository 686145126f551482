package com.eldaza.android.stringr;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.eldaza.android.stringr.model.entity.User;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import app.auth.AuthToken;
import app.common.UserSession;
import app.core.MenuItem;
import app.persistence.PersistenceManagerProvider;
import app.session.SessionStore;
import app.util.AppUtils;
import backend.BackendServer;
import concurrency.AppExecutors;

/**
 * What the app's tests and the start share. As a rule it starts the backend stand-in for each test
 * (on -Dstringr.port, else a free port), points the app at it, and clears the user, the session,
 * the location singletons and the cached requests before and after; its static members drive the
 * main looper and the app.
 */
public class AppTestSupport extends ExternalResource {
    /**
     * The activities that launch started in this test; after closes them, so that no screen of one
     * test still observes the app's state in the next.
     */
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    public BackendServer server;

    @Override
    protected void before() throws Exception {
        server = BackendServer.start(Integer.getInteger("stringr.port", 0));
        System.setProperty("stringr.baseUrl", server.getBaseUrl());
        forget();
    }

    @Override
    protected void after() {
        settle();
        launched.forEach(ActivityController::close);
        launched.clear();
        server.stop();
        System.clearProperty("stringr.baseUrl");
        forget();
    }

    private static void forget() {
        Application app = RuntimeEnvironment.getApplication();
        UserSession.getInstance().clearUser(app);
        SessionStore.clear(app);
        ReflectionHelpers.setStaticField(location.LocationManager.class, "instance", null);
        PersistenceManagerProvider.getManager().setLocation(null);
        PersistenceManagerProvider.getManager().clearRequests();
    }

    /**
     * Lets the app's calls still running finish and answer within this test, so that none of them
     * answers into the next test's screens after the server is gone.
     */
    private static void settle() {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AppExecutors.INSTANCE.background();
        long end = System.currentTimeMillis() + 20_000;
        do {
            LockSupport.parkNanos(5_000_000);
            idle();
        } while (background.getActiveCount() > 0 && System.currentTimeMillis() < end);
    }

    /**
     * Logs the user in as a finished login leaves the app: the server's session and the user stored.
     */
    public BackendServer.User logIn(BackendServer.User user) {
        Application app = RuntimeEnvironment.getApplication();
        SessionStore.saveSession(app, new AuthToken(server.openSession(user).toString()));
        UserSession.getInstance().setUser(app, new User(user.id, user.email));
        return user;
    }

    /**
     * Runs the main looper's tasks of the next second.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Runs the main looper second by second until the condition holds, then one second more, and
     * checks that it still holds.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static ActivityController<MainActivity> launch() {
        return launch(launcherIntent());
    }

    /**
     * Starts MainActivity past the intro with the intent, from the launcher or a notification, and
     * lets it settle.
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        AppUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("intro", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    /**
     * Taps the drawer's entry of that title.
     */
    public static void openFromMenu(MainActivity activity, String title) {
        ListView menu = activity.findViewById(R.id.lvMenu);
        int position = 0;
        while (position < menu.getCount() && !((MenuItem) menu.getItemAtPosition(position)).getTitle().equals(title)) {
            position++;
        }
        assertNotEquals("no " + title + " in the drawer", menu.getCount(), position);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idle();
    }

    /**
     * Sets the device's location in the host's LocationManager.
     */
    public static void setLocation(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    public static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    public static String alertMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
