/*
 * Runs the request list and detail screens of MainActivity under Robolectric, with location and
 * notification permissions granted and the device placed at fixed coordinates. The tests check
 * list order, rows, map pins, details, accepting, uploads, pushed requests, review prompts and
 * going live against the server's request routes. launch records every ActivityController it
 * creates so that @After can pause, stop and destroy each one and clear the system properties some
 * tests set. openList waits for requests to arrive, openRow opens a row and checks the detail
 * title against the fragment's private request field, and the other helpers resolve ids inside the
 * fragment in R.id.container.
 */
package app.profile;

import static app.camera.SrtSessionTest.HOST;
import static com.eldaza.android.stringr.AppTestSupport.await;
import static com.eldaza.android.stringr.AppTestSupport.dialogText;
import static com.eldaza.android.stringr.AppTestSupport.idle;
import static com.eldaza.android.stringr.AppTestSupport.setLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorsara.streamer.MainActivityGLES;
import com.dorsara.streamer.MainActivityGLESTest;
import com.eldaza.android.stringr.AppTestSupport;
import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.Request;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.auth2.ChatConfig;
import app.persistence.PersistenceManagerProvider;
import app.streaming.StreamingConfig;
import app.util.AppUtils;
import backend.BackendServer;
import backend.RequestRoutes;

/**
 * The request screens from MainActivity, with the user in New York and the requests of
 * stubs/data/requests.json in the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestScreensTest {

    @Rule
    public final AppTestSupport support = new AppTestSupport();
    private final Application application = RuntimeEnvironment.getApplication();
    private RequestRoutes routes;
    private BackendServer.User user;
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        routes = support.server.requestRoutes;
        // The user is created but not logged in; only tests that need a login call logIn.
        user = support.server.addUser("ann@b.example", "secret");
        // Each test starts with no stored streaming config, so the final wait in the going-live
        // test sees it cleared by the app.
        PersistenceManagerProvider.getManager().setStreamingConfig(null);
        // Granting these up front keeps startup from stopping at permission prompts; the
        // notification test denies its permission again.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        android.location.LocationManager host = application.getSystemService(android.location.LocationManager.class);
        shadowOf(host).setLocationEnabled(true);
        shadowOf(host).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // All distances and the order of the list are measured from this position.
        setLocation(40.7128, -74.006);
    }

    @After
    public void stop() {
        for (ActivityController<MainActivity> app : launched) {
            // Each controller is torn down, including the second activity that the upload test
            // launches.
            app.pause().stop().destroy();
        }
        // These properties change how routes and the app behave; clearing them keeps one test's
        // settings out of the next.
        System.clearProperty("stringr.requestsFile");
        System.clearProperty("stringr.srtUrl");
    }

    private void launch() {
        controller = AppTestSupport.launch();
        launched.add(controller);
        activity = controller.get();
    }

    private ListView openList() throws InterruptedException {
        launch();
        ListView list = activity.findViewById(R.id.listViewRequests);
        // The adapter always has one extra last row, so a count above one means that at least one
        // request arrived.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(int id) {
        return ((TextView) screen().requireView().findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen().requireView().findViewById(id).performClick();
        idle();
    }

    private Request openRow(ListView list, int position) {
        // Clicks by position with no row view; the position also serves as the item id.
        list.performItemClick(null, position, position);
        idle();
        // Reads the detail screen's private request field by reflection to compare its title with
        // the bar.
        Request request = ReflectionHelpers.getField(screen(), "request");
        assertEquals(request.getTitle(), ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        return request;
    }

    private GoogleMap map() {
        return ReflectionHelpers.getField(screen(), "map");
    }

    @Test
    public void theListShowsTheRequestsNearTheUserAnywhereFirstThenNearestFirst() throws Exception {
        ListView list = openList();
        // Expected order: requests valid anywhere first, then the rest by distance from the user.
        String[] titles = {"Your morning coffee", "Sunset from a rooftop", "Flooding on Canal Street", "Snow in Brooklyn",
                "Marathon finish line", "Rush hour in Queens"};
        assertEquals(titles.length + 1, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], text(row, R.id.tvTitle));
            // Row numbers are one-based: position 0 shows "1".
            assertEquals(String.valueOf(i + 1), text(row, R.id.tvRowNumber));
        }
        View canal = list.getAdapter().getView(2, null, list);
        assertEquals("50.00 USD", text(canal, R.id.tvPrice));
        assertTrue(text(canal, R.id.tvDaysLeft).endsWith("days left"));
        // The distance is shown in miles to one decimal, followed by the address after a middle
        // dot.
        assertEquals("0.5 mi · Canal St, New York, NY", text(canal, R.id.tvMilesTo));
        assertEquals("Anywhere", text(list.getAdapter().getView(0, null, list), R.id.tvMilesTo));
        // The fourth row has no price shown, so its price view is invisible while the row keeps
        // its layout.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.tvPrice).getVisibility());
        View last = list.getAdapter().getView(titles.length, null, list);
        // The extra last row hides its empty message while there are requests, and the upload
        // button on it needs a login.
        assertEquals(View.GONE, last.findViewById(R.id.tvEmpty).getVisibility());
        last.findViewById(R.id.tvUpload).performClick();
        assertEquals(application.getString(R.string.login_required_title), dialogText(R.id.tvDialogTitle));
        assertEquals(titles.length, PersistenceManagerProvider.getManager().getRequests().size());
        // There are four markers for six requests, so not every request gets a pin; marker titles
        // join the row number and title, here "3 - Flooding on Canal Street".
        assertEquals("3 - Flooding on Canal Street", map().getMarkers().get(0).getTitle());
        assertEquals(4, map().getMarkers().size());
    }

    @Test
    public void aPinOpensTheRequestOfItsNumber() throws Exception {
        openList();
        SupportMapFragment mapFragment = (SupportMapFragment) screen().getChildFragmentManager().findFragmentById(R.id.map);
        ViewGroup pins = (ViewGroup) mapFragment.requireView();
        // The map view's second child is clicked and opens "Snow in Brooklyn".
        pins.getChildAt(1).performClick();
        idle();
        assertEquals("Snow in Brooklyn", text(R.id.tvTitle));
    }

    @Test
    public void refreshingShowsNewRequestsAndAnEmptyListSaysSo() throws Exception {
        System.setProperty("stringr.requestsFile", "none.json");
        // Routes are installed again after the property is set, so the new instance serves the
        // file it names.
        routes = RequestRoutes.install(support.server);
        launch();
        ListView list = activity.findViewById(R.id.listViewRequests);
        await(() -> list.getAdapter() != null);
        // With no requests, only the extra row is left, and it shows the empty message.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.tvEmpty).getVisibility());

        routes.addRequests("[{\"_id\": \"r-new\", \"title\": \"Parade\", \"details\": \"Floats.\", \"latitude\": 40.75,"
                + " \"longitude\": -73.99, \"address\": \"5th Ave\", \"deadline\": \"2030-01-01T00:00:00.000Z\"}]");
        // Reads the refresh listener from the private field mListener and calls it, as a pull
        // gesture would.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.findViewById(R.id.swipeRefreshLayout), "mListener");
        pull.onRefresh();
        await(() -> list.getAdapter().getCount() == 2);
        routes.addRequests("[{\"_id\": \"r-next\", \"title\": \"Concert\", \"details\": \"Stage.\", \"latitude\": 40.76,"
                + " \"longitude\": -73.98, \"address\": \"Park Ave\", \"deadline\": \"2030-01-01T00:00:00.000Z\"}]");
        // tvAction in the bar also refreshes the list.
        activity.findViewById(R.id.tvAction).performClick();
        await(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void detailsShowTheRequestItsPlaceAndDirections() throws Exception {
        ListView list = openList();
        openRow(list, 2);
        assertEquals("Water in the streets and shops after the storm.", text(R.id.tvText));
        assertEquals("Canal St, New York, NY", text(R.id.tvAddress));
        assertTrue(text(R.id.tvDaysLeft).startsWith("Due in "));
        assertEquals("0.5 mi away", text(R.id.tvDistance));
        // A request with a single point centres the map at zoom 15.
        assertEquals(15f, map().getCamera().zoom, 0);
        click(R.id.ibInfo);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage)).getText().toString().contains("50.00 USD"));

        click(R.id.tvBtnGetDirections);
        // With no app to handle a geo intent, the app shows a toast instead of starting an
        // activity.
        assertEquals(application.getString(R.string.request_no_map), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ComponentName maps = new ComponentName("maps.app", "maps.app.Map");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity with a geo VIEW filter, so the second directions click resolves
        // and starts it.
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(maps, geo);
        click(R.id.tvBtnGetDirections);
        // The geo URI starts with the request's coordinates.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("geo:40.7191,-74.0006?q="));

        // Back returns to the same list, so the earlier ListView reference stays valid.
        activity.onBackPressed();
        idle();
        openRow(list, 3);
        // The fourth row is a regional request: one polygon is drawn, the user is inside it, and
        // directions are disabled.
        assertEquals(1, map().getPolygons().size());
        assertEquals("You are in the area", text(R.id.tvDistance));
        assertFalse(screen().requireView().findViewById(R.id.tvBtnGetDirections).isEnabled());
        assertEquals(View.INVISIBLE, screen().requireView().findViewById(R.id.tvPrice).getVisibility());

        activity.onBackPressed();
        idle();
        openRow(list, 0);
        // The first row is valid anywhere: the overlay shows and directions are disabled.
        assertEquals(View.VISIBLE, screen().requireView().findViewById(R.id.tvOverlayVideoAnywhere).getVisibility());
        assertFalse(screen().requireView().findViewById(R.id.tvBtnGetDirections).isEnabled());
    }

    @Test
    public void aPushedRequestJoinsTheListAndOpensDownloadingItsRegion() throws Exception {
        ListView list = openList();
        routes.addRequests("[{\"_id\": \"r-lake\", \"title\": \"Ice on the lake\", \"details\": \"The shore.\","
                + " \"contentRequestType\": \"regional\", \"latitude\": 41.88, \"longitude\": -87.62, \"address\": \"Chicago\","
                + " \"regionalLocation\": {\"type\": \"Polygon\", \"coordinates\": [[[-87.7, 41.8], [-87.5, 41.8], [-87.5, 42.0]]]}}]");
        // Fetches r-lake by id into the app's request store, which the next line waits for.
        new app.requests.DownloadRequestTask(application, null, "r-lake").executeInBackground();
        await(() -> AppUtils.findRequestById("r-lake") != null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(AppUtils.findRequestById("r-lake"));
        // A serialization round trip, like passing the request in an Intent, drops the regional
        // location, so the screen must load the region again.
        Request delivered = (Request) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertNull(delivered.getRegionalLocation());
        activity.sendBroadcast(new Intent("broadcastActionReceivedPushWithRequest").putExtra("selectedRequest", delivered)
                .setPackage(activity.getPackageName()));
        idle();
        // Eight rows: the six requests, the pushed one and the extra last row.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Ice on the lake", text(R.id.tvTitle));
        // The polygon appears once the region has been downloaded, and the progress bar is then
        // gone.
        await(() -> map().getPolygons().size() == 1);
        assertEquals(View.GONE, screen().requireView().findViewById(R.id.pb).getVisibility());
    }

    @Test
    public void acceptingNeedsALoginAndTheServerKeepsTheAnswer() throws Exception {
        ListView list = openList();
        openRow(list, 2);
        click(R.id.tvBtnAccept);
        assertEquals(application.getString(R.string.login_required_title), dialogText(R.id.tvDialogTitle));

        // Logging in while the app runs lets the next accept click go through without a relaunch.
        support.logIn(user);
        click(R.id.tvBtnAccept);
        await(() -> screen().requireView().findViewById(R.id.tvBtnUnaccept).getVisibility() == View.VISIBLE);
        Request shown = AppUtils.findRequestById("r-canal");
        activity.onBackPressed();
        activity.findViewById(R.id.tvAction).performClick();
        // Comparing by identity shows that the refresh replaced the stored object with a new one
        // from the server, and that the accepted state was kept there.
        await(() -> AppUtils.findRequestById("r-canal") != shown && AppUtils.findRequestById("r-canal").isAccepted());
        openRow(list, 2);
        assertEquals(View.VISIBLE, screen().requireView().findViewById(R.id.llAccepted).getVisibility());
        click(R.id.tvBtnUnaccept);
        await(() -> screen().requireView().findViewById(R.id.tvBtnAccept).getVisibility() == View.VISIBLE);
    }

    @Test
    public void uploadOpensTheUploadScreenForTheRequest() throws Exception {
        support.logIn(user);
        ListView list = openList();
        // Logged in, the upload button on the extra last row opens the upload screen.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.tvUpload).performClick();
        idle();
        assertTrue(screen() instanceof UploadFragment);

        // openList launches a second activity; from here on, activity and controller refer to it.
        list = openList();
        openRow(list, 2);
        click(R.id.tvBtnAccept);
        await(() -> screen().requireView().findViewById(R.id.tvBtnUpload).isShown());
        click(R.id.tvBtnUpload);
        assertTrue(screen() instanceof UploadFragment);
    }

    @Test
    public void theServerCanAskForAnAppReview() throws Exception {
        support.logIn(user);
        // This flag on the server's user details makes the app ask for a review once the list
        // opens.
        support.server.profileRoutes.details(user).addProperty("isAppReviewRequestEnabled", true);
        openList();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(application.getString(R.string.rate_title), shadowOf(review).getTitle().toString());
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the store URI built from the application id.
        assertEquals("market://details?id=com.example.app", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void refusedNotificationsShowTheNotificationsDialog() throws Exception {
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission denied and notifications disabled, the app asks again for
        // POST_NOTIFICATIONS on start.
        shadowOf(application.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        openList();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // Answering that request with a denial makes the app show the notifications dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(application.getString(R.string.error_title_no_notifications_permission), dialogText(R.id.tvDialogTitle));
    }

    /**
     * Going live checks in: the check-in's config and chat token start the streaming screen, and
     * the stored config ends with the check-in once the request is no longer live.
     */
    @Test
    public void goingLiveChecksInAndStartsTheStreamingScreenWhileTheCheckInLasts() throws Exception {
        support.logIn(user);
        // A capture device and the server URL property are needed to build the streaming config.
        MainActivityGLESTest.addDevice();
        System.setProperty("stringr.srtUrl", "srt://" + HOST + ":9000");
        ListView list = openList();
        // The fifth row is "Marathon finish line", whose id is "r-marathon".
        openRow(list, 4);
        click(R.id.tvBtnAccept);
        await(() -> screen().requireView().findViewById(R.id.tvBtnGoLive).isShown());
        click(R.id.tvBtnGoLive);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent stream = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityGLES.class.getName(), stream.getComponent().getClassName());
        StreamingConfig config = (StreamingConfig) stream.getSerializableExtra("extraStreamingConfig");
        assertEquals("srt://" + HOST + ":9000", config.getServerUrl());
        assertEquals(user.id, config.getAccountId());
        assertNotNull(config.getConfigId());
        ChatConfig chat = (ChatConfig) stream.getSerializableExtra(MainActivityGLES.EXTRA_CHAT_CONFIG);
        assertEquals("r-marathon", chat.getRequestId());

        routes.addRequests("[{\"_id\": \"r-marathon\", \"isLive\": false}]");
        // Pausing and resuming makes the app check the request again; once it is no longer live,
        // the stored config is cleared.
        controller.pause().resume();
        await(() -> PersistenceManagerProvider.getManager().getStreamingConfig() == null);
    }
}
