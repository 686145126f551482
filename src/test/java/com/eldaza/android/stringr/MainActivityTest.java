package com.eldaza.android.stringr;

import static com.eldaza.android.stringr.AppTestSupport.dialogText;
import static com.eldaza.android.stringr.AppTestSupport.idle;
import static com.eldaza.android.stringr.AppTestSupport.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldaza.android.stringr.model.entity.Request;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.MenuItem;
import app.persistence.PersistenceManagerProvider;
import app.profile.LoginFragment;
import app.profile.RegisterFragment;
import app.profile.RequestDetailsFragment;
import app.profile.RequestListFragment;
import app.profile.UploadFragment;
import app.profile.UploadListFragment;
import app.util.AppUtils;

/**
 * MainActivity as the launcher starts it: the intro gate, the first screen, the drawer, the title
 * bar, the intent routes and the receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Also exposes the running server and logIn for tests that need a user.
     */
    @Rule
    public final AppTestSupport support = new AppTestSupport();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set either by launch or, in the intro test, by building the activity directly; the helpers
     * read from it.
     */
    private MainActivity activity;

    private void launch(Intent intent) {
        // AppTestSupport.launch marks the intro as seen and runs one second of the looper first,
        // so the first screen is already in place.
        activity = AppTestSupport.launch(intent).get();
    }

    private Object screen() {
        // Returns null if no fragment has been added yet.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> menuTitles() {
        // Titles come from the adapter's items, not from drawn rows, so all entries count.
        ListView menu = activity.findViewById(R.id.lvMenu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(((MenuItem) menu.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static Request request(String id) {
        // The only time value is one day (86_400_000 ms) past now.
        return new Request(id, "Flood", "Water in the streets", -74.0, 40.7, "Canal St", null,
                System.currentTimeMillis() + 86_400_000L, 50, "USD", false, new java.util.HashMap<>());
    }

    @Test
    public void aFreshInstallShowsTheIntroThenTheRequestList() {
        // Without the intro flag in preferences, MainActivity finishes at once; the intent it
        // started is taken from the application shadow.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent intro = shadowOf(app).getNextStartedActivity();
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();

        // The click is expected to set the "intro" preference and start MainActivity, whose intent
        // is read next.
        introActivity.findViewById(R.id.btnIntroStart).performClick();

        assertTrue(AppUtils.getAppPreferences(app).getBoolean("intro", false));
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(screen() instanceof RequestListFragment);
        assertEquals("Requests", text(R.id.tvTitle));
        assertEquals("Refresh", text(R.id.tvAction));
    }

    @Test
    public void theLoggedOutDrawerOpensItsScreensAndTheTitleBarFollows() {
        launch(AppTestSupport.launcherIntent());
        assertEquals(Arrays.asList("Log in", "Register", "Requests", "Info"), menuTitles());

        openFromMenu(activity, "Register");

        assertTrue(screen() instanceof RegisterFragment);
        // The Register screen hides the title bar's action.
        assertEquals(View.GONE, activity.findViewById(R.id.tvAction).getVisibility());
        openFromMenu(activity, "Log in");
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void theLoggedInDrawerListsTheUsersScreens() {
        // The session and the user are stored before the launch, so the drawer is built for a
        // logged-in user.
        support.logIn(support.server.addUser("ann@b.example", "secret"));
        launch(AppTestSupport.launcherIntent());

        assertEquals(Arrays.asList("Requests", "Upload", "My uploads", "Profile", "Info"), menuTitles());
        openFromMenu(activity, "My uploads");
        assertTrue(screen() instanceof UploadListFragment);
    }

    @Test
    public void aPushedRequestIdOpensItsDetailsAndAnUnknownOneTheList() {
        Request request = request("r1");
        // The request is saved before the launch so the id in the extra can be found.
        PersistenceManagerProvider.getManager().saveRequests(new ArrayList<>(Collections.singletonList(request)));

        launch(new Intent().putExtra("selectedRequestId", "r1"));
        assertTrue(screen() instanceof RequestDetailsFragment);

        // A second activity is launched for the unknown id; the first one stays open until the
        // rule closes it.
        launch(new Intent().putExtra("selectedRequestId", "gone"));
        assertTrue(screen() instanceof RequestListFragment);
    }

    @Test
    public void theUploadNotificationOpensTheUploadScreen() {
        launch(new Intent("INTENT_ACTION_OPEN_UPLOAD_FRAGMENT"));
        assertTrue(screen() instanceof UploadFragment);
    }

    @Test
    public void theReceiversShowTheUploadResultAndThePushedRequest() {
        support.logIn(support.server.addUser("ann@b.example", "secret"));
        launch(AppTestSupport.launcherIntent());

        // The transactionId extra is shown in the dialog's message.
        app.sendBroadcast(new Intent("com.eldaza.transaction.finished").putExtra("transactionId", "Flood clip"));
        idle();
        assertEquals("Your upload Flood clip is complete.", dialogText(R.id.tvDialogMessage));
        // The dialog's positive button leads to the upload list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        idle();
        assertTrue(screen() instanceof UploadListFragment);

        Request request = request("r2");
        // Here the Request itself travels in the extra; it was never saved to persistence.
        app.sendBroadcast(new Intent("broadcastActionReceivedPushWithRequest").putExtra("selectedRequest", request));
        idle();
        assertTrue(screen() instanceof RequestDetailsFragment);
    }
}
