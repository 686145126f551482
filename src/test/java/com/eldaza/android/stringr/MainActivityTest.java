package com.eldaza.android.stringr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldaza.android.stringr.model.entity.Request;
import com.eldaza.android.stringr.model.entity.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.auth.AuthToken;
import app.common.UserSession;
import app.core.MenuItem;
import app.persistence.PersistenceManagerProvider;
import app.profile.LoginFragment;
import app.profile.RegisterFragment;
import app.profile.RequestDetailsFragment;
import app.profile.RequestListFragment;
import app.profile.UploadFragment;
import app.profile.UploadListFragment;
import app.session.ServerSessionFactory;
import app.util.AppUtils;
import backend.BackendServer;

/**
 * MainActivity as the launcher starts it: the intro gate, the first screen, the drawer, the title
 * bar, the intent routes and the receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("stringr.baseUrl", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("stringr.baseUrl");
        UserSession.getInstance().clearUser(app);
        ServerSessionFactory.clear(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void logIn() {
        BackendServer.User user = server.addUser("ann@b.example", "secret");
        ServerSessionFactory.saveSession(app, new AuthToken(server.openSession(user).toString()));
        UserSession.getInstance().setUser(app, new User(user.id, user.email));
    }

    private void launch(Intent intent) {
        AppUtils.getAppPreferences(app).edit().putBoolean("intro", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
    }

    private Object screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> menuTitles() {
        ListView menu = activity.findViewById(R.id.lvMenu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(((MenuItem) menu.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private void openFromMenu(String title) {
        ListView menu = activity.findViewById(R.id.lvMenu);
        int position = menuTitles().indexOf(title);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static Request request(String id) {
        return new Request(id, "Flood", "Water in the streets", -74.0, 40.7, "Canal St", null,
                System.currentTimeMillis() + 86_400_000L, 50, "USD", false, new java.util.HashMap<>());
    }

    @Test
    public void aFreshInstallShowsTheIntroThenTheRequestList() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent intro = shadowOf(app).getNextStartedActivity();
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();

        introActivity.findViewById(R.id.btnIntroStart).performClick();

        assertTrue(AppUtils.getAppPreferences(app).getBoolean("intro", false));
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(screen() instanceof RequestListFragment);
        assertEquals("Requests", text(R.id.tvTitle));
        assertEquals("Refresh", text(R.id.tvAction));
    }

    @Test
    public void theLoggedOutDrawerOpensItsScreensAndTheTitleBarFollows() {
        launch(new Intent());
        assertEquals(Arrays.asList("Log in", "Register", "Requests", "Info"), menuTitles());

        openFromMenu("Register");

        assertTrue(screen() instanceof RegisterFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.tvAction).getVisibility());
        openFromMenu("Log in");
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void theLoggedInDrawerListsTheUsersScreens() {
        logIn();
        launch(new Intent());

        assertEquals(Arrays.asList("Requests", "Upload", "My uploads", "Profile", "Info"), menuTitles());
        openFromMenu("My uploads");
        assertTrue(screen() instanceof UploadListFragment);
    }

    @Test
    public void aPushedRequestIdOpensItsDetailsAndAnUnknownOneTheList() {
        Request request = request("r1");
        PersistenceManagerProvider.getManager().saveRequests(new ArrayList<>(Collections.singletonList(request)));

        launch(new Intent().putExtra("selectedRequestId", "r1"));
        assertTrue(screen() instanceof RequestDetailsFragment);

        launch(new Intent().putExtra("selectedRequestId", "gone"));
        assertTrue(screen() instanceof RequestListFragment);
    }

    @Test
    public void theUploadNotificationOpensTheUploadScreen() {
        launch(new Intent("INTENT_ACTION_OPEN_UPLOAD_FRAGMENT"));
        assertTrue(screen() instanceof UploadFragment);
    }

    @Test
    public void aForcedLogoutOpensTheLoginWithTheSessionMessage() {
        launch(new Intent().putExtra("logout", true).putExtra("forceLogout", true));

        assertTrue(screen() instanceof LoginFragment);
        assertEquals(app.getString(R.string.error_message_invalid_session),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theReceiversShowTheUploadResultAndThePushedRequest() {
        logIn();
        launch(new Intent());

        app.sendBroadcast(new Intent("com.eldaza.transaction.finished").putExtra("transactionId", "Flood clip"));
        idle();
        assertEquals("Your upload Flood clip is complete.", dialogText(R.id.tvDialogMessage));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        idle();
        assertTrue(screen() instanceof UploadListFragment);

        Request request = request("r2");
        app.sendBroadcast(new Intent("broadcastActionReceivedPushWithRequest").putExtra("selectedRequest", request));
        idle();
        assertTrue(screen() instanceof RequestDetailsFragment);
    }
}
