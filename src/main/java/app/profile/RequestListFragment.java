/*
 * Shows nearby requests both as a list and as pins on a Google map, and opens a request's detail
 * screen from a row or a pin's info window. onCreateView asks LocationManager for a location,
 * whose callback fetches requests; the response is parsed, sorted and saved on a background task,
 * then shown. The cached list is shown again on resume, when the map is ready, and on a push
 * broadcast received while resumed. List rows and pin numbers both index into the field requests.
 * The screen also checks for an app review prompt and for notification permission.
 */
package app.profile;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.MyLocation;
import com.eldaza.android.stringr.model.entity.Request;
import com.eldaza.android.stringr.model.entity.User;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.network.ActivityOperationObserver;
import app.network.NetworkOperationObserver;
import app.network.ServerResult;
import app.common.LocationPermissionNotifier;
import app.common.UserSession;
import app.logs.StringrLogger;
import app.persistence.PersistenceManagerProvider;
import app.rating.RatingPrompt;
import app.request.FetchRequestsOperation;
import app.ui.list.RequestListAdapter;
import app.operations.GetUserDetailsOperation;
import app.util.AppUtils;
import app.util.LocationUtils;
import location.LocationManager;
import app.holder.RightBarButtonHolder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import app.task.BackgroundTask;
import app.task.TaskObserver;
import app.result.TaskResult;

/**
 * A simple {@link ScreenFragment} subclass.
 */
public class RequestListFragment extends ScreenFragment {

    private ListView listView;
    private RightBarButtonHolder rightBarButtonHolder;
    private GoogleMap map;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BroadcastReceiver refreshReceiver;

    /**
     * The list currently shown, in the sorted order produced by parseRequests or read from the
     * cache; row positions and marker numbers are indexes into it.
     */
    private List requests = new ArrayList<Request>();
    /**
     * False until the map reports it has loaded; it chooses which bounds camera update
     * updateMapCamera uses.
     */
    private boolean zoomToFit = false;


    /**
     * Also reached from the broadcast receiver and the async map callback, which can fire after
     * the fragment has left its activity; the guard returns before any view is touched. The cache
     * holds the list last saved by parseRequests.
     */
    private void refreshRequestsFromCache() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        showRequests(PersistenceManagerProvider.getManager().getRequests());
    }

    /**
     * Pairs with registerRefreshReceiver in onResume, which creates a new receiver each time, so
     * each registration is undone once.
     */
    private void unregisterRefreshReceiver() {
        if (getActivity() != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
    }

    private void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcastActionReceivedPushWithRequest");
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshRequestsFromCache();
            }
        };
        if (getActivity() != null) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
            getActivity().registerReceiver(refreshReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * The map is a child fragment from the layout; if it is missing, map stays null and
     * updateMapCamera returns early.
     */
    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            return;
        }
        mapFragment.getMapAsync(googleMap -> onMapReady(googleMap));
    }

    private void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Draws pins at once from the cache, since a fetch may have finished before the map was
        // ready.
        refreshRequestsFromCache();
        map.setOnMapLoadedCallback(() -> onMapLoaded());
        map.setOnInfoWindowClickListener(marker -> onInfoWindowClick(marker));

        try {
            // Throws SecurityException when location permission is not granted; the error is
            // logged and the map works without the location dot.
            map.setMyLocationEnabled(true);
        } catch (SecurityException error) {
            StringrLogger.error(error.getMessage());
        }

    }

    /**
     * Pins every request that has coordinates, numbered as their rows in the list. Requests
     * placed anywhere and requests without coordinates are skipped. With one pin the camera zooms
     * to it at level 12. With several pins it fits the pins plus the user's location. With no pins
     * it centres on the user at level 12, or stays put when there is no location.
     */
    private void updateMapCamera() {
        final FragmentActivity activity = getActivity();
        if (map == null || activity == null) {
            return;
        }

        final Location location = LocationUtils.getLastKnownLocation(activity);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // Removes every marker from the previous call before pins are added again, so repeated
        // refreshes do not duplicate pins.
        map.clear();
        int pinCount = 0;
        LatLng lastPinPosition = null;
        if (requests != null && requests.size() > 0) {
            for (final Object object : requests) {
                Request request = (Request) object;
                if (request.isAnywhere()) {
                    continue;
                }
                if (request.getLatitude() == null || request.getLongitude() == null) {
                    StringrLogger.error("RequestFragment.addPinsToMap: A request is missing correct coordinates. " + request + " latitude = " + request.getLatitude() + " longitude = " + request.getLongitude());
                    continue;
                }

                pinCount++;
                LatLng pinPosition = new LatLng(request.getLatitude(), request.getLongitude());
                lastPinPosition = pinPosition;
                boundsBuilder.include(pinPosition);
                final MarkerOptions markerOptions = new MarkerOptions()
                        .position(pinPosition);
                // The number before " - " is the request's position plus one, e.g. the third
                // request gives "3 - " plus its title; onInfoWindowClick parses it back into an
                // index.
                String title = (requests.indexOf(request) + 1) + " - " + request.getTitleLocalized(getContext());
                markerOptions.title(title);
                map.addMarker(markerOptions);
            }
        }

        LatLng locationLatLng = null;
        if (location != null) {
            locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Including the user's location means the multi-pin view also keeps the user in sight.
            boundsBuilder.include(locationLatLng);
        }

        if (pinCount > 0) {
            if (pinCount == 1) {
                // The only pinned request; requests placed anywhere are sorted first and have no pin.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPinPosition, 12));
            } else {
                LatLngBounds bounds = boundsBuilder.build();
                // Once the map has loaded, the bounds are fitted to the map with 200 px padding;
                // before that, an explicit 300 by 300 size with 100 px padding is used, because
                // the padding-only form needs a laid-out map.
                CameraUpdate cameraUpdate = zoomToFit ? CameraUpdateFactory.newLatLngBounds(bounds, 200) : CameraUpdateFactory.newLatLngBounds(bounds, 300, 300, 100);
                try {
                    map.moveCamera(cameraUpdate);
                } catch (Exception e) {
                }
            }
        } else if (locationLatLng != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, 12));
        }
    }

    private void bindListeners() {

        // The row position i is used directly as an index into requests.
        listView.setOnItemClickListener((adapterView, view, i, l) -> onRequestItemClick(adapterView, view, i, l));

        swipeRefreshLayout.setOnRefreshListener(()-> this.onSwipeRefresh());

    }

    private void bindViews(View view) {
        listView = view.findViewById(R.id.listViewRequests);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
    }


    private void openRequestDetail(final Request request) {
        if (request == null) {
            return;
        }

        if (getActivity() != null) {
            RequestDetailsFragment requestDetailsFragment = RequestDetailsFragment.newInstance(request);
            ((MainActivity) getActivity()).selectFragment(requestDetailsFragment, true);
        }
    }

    /**
     * onCreateView passes true, while swipe and the bar button pass false; the location callback
     * continues in onLocationUpdated.
     */
    private void loadRequests(boolean refresh) {
        final LocationManager locationManager = LocationManager.getInstance(getActivity());
        locationManager.requestLocation(getActivity(), refresh, (location) -> onLocationUpdated(location));
    }

    /**
     * Disables the bar button and shows the swipe spinner while loading; passing false restores
     * both.
     */
    private void setLoading(boolean loading) {
        rightBarButtonHolder.setRightBarButtonEnabled(!loading);
        swipeRefreshLayout.setRefreshing(loading);
    }

    private void showRequests(final List newRequests) {
        this.requests = newRequests;
        // The adapter gets a copy in the same order, so row positions match indexes in requests.
        final RequestListAdapter requestListAdapter = new RequestListAdapter((MainActivity) getActivity(), new ArrayList<Request>(this.requests));
        listView.setAdapter(requestListAdapter);
        updateMapCamera();
    }


    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.screen_title_requests);
    }

    @Override
    public View.OnClickListener getRightBarButtonListener() {
        return view -> onRefreshMenuClick(view);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.btn_refresh);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // setLoading needs the host as a RightBarButtonHolder, so any other host fails at attach
        // time.
        if (context instanceof RightBarButtonHolder) {
            this.rightBarButtonHolder = (RightBarButtonHolder) context;
        } else {
            throw new RuntimeException(context +
                    " must implement RightBarButtonHolder");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews must run before bindListeners and loadRequests, which read listView and
        // swipeRefreshLayout.
        View view = inflater.inflate(R.layout.fragment_request_list, container, false);

        bindViews(view);

        bindListeners();

        initMap();

        loadRequests(true);

        checkAppReview(getActivity());

        requestNotificationPermission();

        return view;
    }

    /**
     * On API 33 and above notifications need a runtime permission: granted does nothing, a
     * rationale case shows the dialog with the launcher, and otherwise the system prompt is
     * launched. Below API 33 the dialog is shown with no launcher on every call.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Permission is already granted.
                StringrLogger.info("permission.POST_NOTIFICATIONS == PERMISSION_GRANTED");
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    StringrLogger.info("permission.POST_NOTIFICATIONS != PERMISSION_GRANTED");
                    StringrLogger.info("shouldShowRequestPermissionRationale");
                    LocationPermissionNotifier.getInstance().showNotificationsDisabledDialog(requireActivity(), permissionLauncher);
                } else {
                    // Directly ask for the permission.
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        } else {
            LocationPermissionNotifier.getInstance().showNotificationsDisabledDialog(requireActivity(), null);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        unregisterRefreshReceiver();
    }

    @Override
    public void onResume() {
        // A fresh receiver is registered and the cache re-read on each resume, so pushes that
        // arrived while paused still show.
        super.onResume();
        registerRefreshReceiver();
        refreshRequestsFromCache();
    }

    private void onMapLoaded() {
        // Set before the redraw so this second camera update already uses the padding-only bounds.
        zoomToFit = true;
        updateMapCamera();
    }

    private void onInfoWindowClick(Marker marker) {
        String markerTitle = marker.getTitle();
        if (markerTitle == null) return;
        try {
            // Example: "3 - Title" gives "3" before " -", so index 2. A title without " -" or a
            // stale index throws, which is caught and reported with a toast.
            int markPosition = Integer.parseInt(markerTitle.substring(0, markerTitle.indexOf(" -")));
            int requestIndex = markPosition - 1;
            openRequestDetail((Request) requests.get(requestIndex));
        } catch (Exception e) {
            StringrLogger.errorWithCause("Error! RequestFragment.onInfoWindowClick: " + e.getMessage(), e);
            Toast.makeText(getContext(), "Request not found.", Toast.LENGTH_SHORT).show();
        }
    }

    private void onSwipeRefresh() {
        loadRequests(false);
    }

    private void onLocationUpdated(MyLocation location) {
        fetchRequests(getActivity(), location);
    }

    private void fetchRequests(final Context context, final MyLocation location) {
        if (context == null) {
            return;
        }
        // Returns early when the fragment has no activity. Latitude and longitude go to the server
        // as strings; callbacks are tied to the view lifecycle owner.
        new FetchRequestsOperation(context, String.valueOf(location.getLat()), String.valueOf(location.getLng())).execute(context).observe(getViewLifecycleOwner(), new NetworkOperationObserver(getActivity()) {

            // Runs on the background task: parses the body for the stored user, sorts by distance
            // from the same location used for the fetch, and saves the result as the new cache.
            private List parseRequests(final ServerResult result, final MyLocation location) throws IOException {
                final User currentUser = PersistenceManagerProvider.getManager().getUser(RequestListFragment.this.requireContext());
                final List requests = Request.requestListFromJson(result.getResponseBody(), currentUser);
                sortRequests(requests, location);
                PersistenceManagerProvider.getManager().saveRequests(requests);
                return requests;
            }

            @Override
            protected void onComplete() {
                setLoading(false);
            }

            @Override
            protected void onLoading() {
                setLoading(true);
            }

            @Override
            protected void onSuccess(final ServerResult result) {
                super.onSuccess(result);

                // Parsing and saving run off the main thread; the inner observer toggles loading
                // again and shows the list on success.
                new BackgroundTask().execute(() -> parseRequests(result, location)).observe(RequestListFragment.this.getViewLifecycleOwner(), new TaskObserver(RequestListFragment.this.getContext()) {

                    @Override
                    protected void onComplete() {
                        setLoading(false);
                    }

                    @Override
                    protected void onError(TaskResult result) {
                        StringrLogger.errorWithCause("Error when parsing or saving downloaded requests", result.getError());
                        // Sets the load-list error texts before the base class reports the error.
                        result.setErrorMessage(R.string.error_title_load_request_list, R.string.error_message_fetch_request_list_read_response);
                        super.onError(result);
                    }

                    @Override
                    protected void onLoading() {
                        setLoading(true);
                    }

                    @Override
                    protected void onSuccess(TaskResult result) {
                        super.onSuccess(result);
                        // value is the sorted list returned by parseRequests.
                        showRequests((List) result.value);
                    }
                });

            }
        });
    }

    private void sortRequests(final List requests, final MyLocation location) {
        try {
            Comparator<Request> requestsComparator = (o1, o2) -> compareByDistance(location, o1, o2);
            // List.sort can throw IllegalArgumentException when the comparator is inconsistent;
            // the error is logged with the currently shown list, and the list keeps whatever order
            // it has.
            requests.sort(requestsComparator);
        } catch (Exception e) {
            StringrLogger.error("Error! RequestFragment.sort: Comparison method violates its general contract!");
            StringrLogger.error(this.requests.toString());
        }
    }

    /**
     * Requests placed anywhere come first, ordered by deadline. The rest follow by distance from
     * the given location, in metres.
     */
    private int compareByDistance(MyLocation location, Request o1, Request o2) {
        if (o1.isAnywhere() && !o2.isAnywhere()) {
            return -1;
        }
        if (o2.isAnywhere() && !o1.isAnywhere()) {
            return 1;
        }
        if (o1.isAnywhere() && o2.isAnywhere()) {
            return compareByDeadline(o1, o2);
        }

        Location locationO1 = AppUtils.createLocation(o1.getLatitude(), o1.getLongitude());
        Location locationO2 = AppUtils.createLocation(o2.getLatitude(), o2.getLongitude());

        // Distances are in metres from the same location, e.g. 350 against 1200 gives a negative
        // result, so the nearer request comes first.
        return Float.compare(location.asLocation().distanceTo(locationO1), location.asLocation().distanceTo(locationO2));
    }

    /**
     * Requests whose deadline is still ahead come before expired ones; within each group the
     * earlier deadline comes first. Example with now at 1000: deadlines 500 and 2000 give 1,
     * putting 2000 first; 1500 and 3000 compare as 1500 first.
     */
    private int compareByDeadline(Request o1, Request o2) {

        long now = System.currentTimeMillis();

        long diffO1 = o1.getDeadline() - now;
        long diffO2 = o2.getDeadline() - now;

        boolean isO1Expired = diffO1 < 0;
        boolean isO2Expired = diffO2 < 0;

        if (isO1Expired && !isO2Expired) {
            return 1;
        } else if (isO2Expired && !isO1Expired) {
            return -1;
        } else {
            return Long.compare(o1.getDeadline(), o2.getDeadline());
        }
    }

    private void onRequestItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Ignores a position beyond the current list.
        if (i < requests.size()) {
            openRequestDetail((Request) requests.get(i));
        }
    }

    private void onRefreshMenuClick(View view) {
        loadRequests(false);
    }

    /**
     * Does nothing without a stored user. Otherwise it fetches the user details, stores them
     * through UserSession, re-reads the user and shows the rating prompt when that user has app
     * review requests enabled.
     */
    private void checkAppReview(final Context context) {
        User user = PersistenceManagerProvider.getManager().getUser(getActivity());
        if (user == null)
            return;
        new GetUserDetailsOperation(getContext()).execute(getActivity()).observe(getViewLifecycleOwner(), new ActivityOperationObserver(getActivity()) {
            @Override
            protected void onSuccess(ServerResult result) {
                try {
                    UserSession.getInstance().updateUserDetails(RequestListFragment.this.getContext(), result.getResponseBody());
                    User user = PersistenceManagerProvider.getManager().getUser(RequestListFragment.this.getActivity());
                    if (user.isAppReviewRequestEnabled()) {
                        openAppStore(context);
                    }
                } catch (IOException e) {
                    StringrLogger.errorWithCause("RequestFragment.GetUserDetailsOperation.onSuccess: cannot update the user.", e);
                }
            }
        });
    }

    private void openAppStore(final Context context) {
        // Sets RatingPrompt up with a store market action and then shows it.
        RatingPrompt.init(context);
        RatingPrompt.MarketAction goToMarket = new RatingPrompt.MarketAction(0, 0);
        goToMarket.setUrl("market://details?id=" + "com.example.app");
        RatingPrompt.setMarketAction(goToMarket);
        RatingPrompt.show(context);
    }


    /**
     * Registered as a field initializer, so it exists before the fragment is created, which
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onNotificationPermissionResult);


    private void onNotificationPermissionResult(Boolean authorized) {
        // On denial the disabled-notifications dialog is shown with no launcher; the guard covers
        // a result delivered after detach.
        if (!authorized) {
            if (getActivity() != null) {
                LocationPermissionNotifier.getInstance().showNotificationsDisabledDialog(getActivity(), null);
            }
        }
    }


}
