/*
 * Shows a single request: its text, deadline, price and acceptance state, plus a map with either
 * an address marker or regional polygons. Accepting, checking in for live video and the live check
 * each run as a background task held in activeTask. A region download runs in activeDownloadTask.
 * Every listener clears its field in always(), and onPause detaches both. Going live runs a chain:
 * a check-in task, then the camera and microphone permissions through PermissionHelper, then
 * launching MainActivityGLES with the stored streaming config. Regional requests that arrive
 * without region data are downloaded again once the map has loaded, and the fresh copy replaces
 * request and addressFormatter.
 */
package app.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import api.ApiResult;
import api.ApiCall;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.async.framework.AsyncOperation;
import com.eldaza.android.stringr.model.async.framework.NoOpAsyncListener;
import com.eldaza.android.stringr.model.async.framework.ProgressDialogListener;
import com.eldaza.android.stringr.model.entity.MyLocation;
import com.eldaza.android.stringr.model.entity.Request;
import com.eldaza.android.stringr.model.entity.StreamerRegion;
import com.eldaza.android.stringr.model.entity.User;
import com.dorsara.streamer.MainActivityGLES;

import app.upload.UploadManager;

import java.util.List;

import app.util.AppUtils;
import app.util.LoginDialogs;

import app.common.UserSession;
import app.common.DeviceIdProvider;
import app.common.DialogHelper;

import app.persistence.PersistenceManagerProvider;
import app.persistence.PersistentProperties;
import app.core.AppConfig;
import app.logs.StringrLogger;
import app.auth2.ChatConfig;

import app.location.AddressFormatter;
import app.streaming.StreamingConfig;

import app.requests.AcceptRequestTask;
import app.requests.DownloadRequestTask;
import app.checkin.CheckInTask;
import app.checkin.LiveCheckTask;

public class RequestDetailsFragment extends ScreenFragment {
    /**
     * The host activity, set in onAttach, where a missing interface throws. Here it is used only
     * to report missing arguments.
     */
    private RequestDetailsListener listener;
    /**
     * The polygon stroke and fill colors, filled in by loadColors and read by drawPolygons.
     */
    private int accentColor;
    private int overlayColor;
    /**
     * Read from the "selectedRequest" argument and replaced when a download succeeds. It stays
     * null only when the arguments are missing, which onResume checks.
     */
    private Request request;
    private TextView unacceptButton;
    private TextView acceptButton;
    private View acceptedLayout;
    private TextView distanceView;
    private View overlayView;
    private View anywhereOverlay;
    private View progressView;
    private TextView directionsButton;
    private GoogleMap map;
    /**
     * The one permission dialog currently tracked, so showDialog can dismiss it before showing
     * another.
     */
    private AlertDialog dialog;
    /**
     * Built from the current request and rebuilt whenever request is replaced, so the map URI,
     * polygons and location text follow the newest data.
     */
    private AddressFormatter addressFormatter;

    /**
     * One slot shared by the accept, check-in and live-check tasks. Each listener's always() sets
     * it back to null, and checkIn refuses to start while it is set.
     */
    private AsyncOperation activeTask = null;
    /**
     * While this is non-null, updateDirectionsButton keeps the directions button disabled.
     */
    private AsyncOperation activeDownloadTask = null;

    /**
     * Must be implemented by the host activity; onAttach enforces this.
     */
    public interface RequestDetailsListener {
        void onMissingArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated first, so a view is still returned when the arguments are
        // missing.
        View fragment = inflater.inflate(R.layout.fragment_request_details, container, false);

        Bundle arguments = getArguments();
        if(arguments == null) {
            // In this case nothing is bound and request stays null. onResume returns early because
            // of it.
            listener.onMissingArguments();
            return fragment;
        }
        request = (Request)arguments.getSerializable("selectedRequest");
        addressFormatter = new AddressFormatter(request);

        // findViews must come first, because every later step writes into the view fields it sets.
        findViews(fragment);
        bindDetails(fragment);
        bindClicks(fragment);
        updateAcceptanceUi();
        // The map fills in asynchronously; drawing waits for the map-loaded callback.
        initMap();
        loadColors();
        setProgressVisible(false);
        updateDirectionsButton();

        return fragment;
    }

    @Override
    public boolean showsBackButton() {
        return true;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof RequestDetailsListener) {
            listener = (RequestDetailsListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement RequestDetailsFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host is MainActivity. getActivity() is null after detaching.
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity == null) {
            return;
        }

        if (request == null) {
            return;
        }
        mainActivity.setTitleText(request.getTitleLocalized(mainActivity));
        mainActivity.refreshToolbar();

        // For live requests this runs on each resume, including when the screen returns from
        // streaming.
        checkLiveStream();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the listeners stops task callbacks from touching views after the fragment has
        // paused.
        cancelTasks();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request-code check happens inside PermissionHelper, so other codes are ignored
        // there.
        PermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    private void toggleAcceptance() {
        // A logged-out user gets the login dialog and no request is sent.
        if(UserSession.isLoggedOut(getActivity())) {
            LoginDialogs.showLoginDialog((MainActivity)getActivity());
            return;
        }

        // The state is captured before the call. The task sends its opposite, and onSuccess flips
        // from it: accepted goes out as false and becomes unaccepted on success.
        final boolean accepted = request.isAccepted();
        updateAcceptanceUi();
        ProgressDialogListener listener = new ProgressDialogListener(getContext(), R.string.progress_send) {
            @Override
            public void always() {
                super.always();
                activeTask = null;
            }

            @Override
            public void onError(String message, ApiResult errorDetail, ApiCall errLayer) {
                super.onError(message, errorDetail, errLayer);
                // After an error the acceptance was never changed, so re-rendering restores the
                // buttons to the stored state.
                updateAcceptanceUi();
            }

            @Override
            public void onSuccess() {
                if (accepted) {
                    request.setAcceptance(Request.StringrRequestAcceptance.unaccepted);
                } else {
                    request.setAcceptance(Request.StringrRequestAcceptance.accepted);
                }
                updateAcceptanceUi();
            }
        };
        // The task is stored in activeTask, so onPause can detach its listener.
        activeTask = new AcceptRequestTask(getActivity(), listener, request.getId(), !accepted);
        activeTask.executeInBackground();
    }

    private void drawPolygons(List<List<LatLng>> polygons) {
        if(polygons == null) {
            return;
        }

        for (List<LatLng> polygon : polygons) {
            // Each polygon is drawn as straight, non-geodesic edges, with a 5 px accent stroke and
            // the light overlay fill.
            PolygonOptions options = new PolygonOptions().geodesic(false).add(polygon.toArray(new LatLng[polygon.size()]));
            Polygon overlay = map.addPolygon(options);
            overlay.setStrokeWidth(5.0F);
            overlay.setStrokeColor(accentColor);
            overlay.setFillColor(overlayColor);
        }
    }

    private void cancelTasks() {
        if(activeTask != null) {
            // Clearing the listener and the field stops callbacks into a paused fragment and frees
            // the slots for new tasks.
            activeTask.setListener(null);
            activeTask = null;
        }

        if(activeDownloadTask != null) {
            activeDownloadTask.setListener(null);
            activeDownloadTask = null;
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void checkIn() {
        // Check-in needs the stored device location; without one a toast is shown and no task
        // runs.
        MyLocation location = PersistenceManagerProvider.getManager().getLocation(getActivity());
        String username = request.getId();
        String email = request.getTitle();
        String pubKey = "";
        String privKey = "";
        String phoneId = new DeviceIdProvider(getContext()).getDeviceId();

        if (location == null) {
            Toast.makeText(getActivity(), getString(R.string.error_no_location), Toast.LENGTH_LONG).show();
            return;
        }

        // Another task already holds activeTask, so a second one is not started over it.
        if (activeTask != null) {
            Toast.makeText(getActivity(), getString(R.string.error_in_progress), Toast.LENGTH_SHORT).show();
            return;
        }

        ProgressDialogListener listener = new ProgressDialogListener(getActivity(), AppUtils.getContactingServerMessage(getContext())) {
            @Override
            public void always() {
                super.always();
                activeTask = null;
            }

            @Override
            public void onSuccess() {
                // Only a successful check-in leads to the permission step, which ends in
                // startStreaming.
                PermissionHelper.requestCameraPermissions(RequestDetailsFragment.this);
            }
        };
        CheckInTask task = new CheckInTask(getActivity(), listener, username, email, pubKey, privKey, location, phoneId);
        // The task is stored before it starts, so a second tap during the run hits the guard
        // above.
        activeTask = task;
        task.executeInBackground();
    }

    private void updateAcceptanceUi() {
        // For uploaded, the unaccept button is shown but disabled, so the accepted panel stays and
        // the acceptance can no longer be withdrawn.
        if(request.getAcceptance() == Request.StringrRequestAcceptance.uploaded) {
            acceptButton.setVisibility(View.GONE);
            unacceptButton.setVisibility(View.VISIBLE);
            unacceptButton.setEnabled(false);
            acceptedLayout.setVisibility(View.VISIBLE);
        } else if(request.getAcceptance() == Request.StringrRequestAcceptance.accepted) {
            acceptButton.setVisibility(View.GONE);
            unacceptButton.setVisibility(View.VISIBLE);
            unacceptButton.setEnabled(true);
            acceptedLayout.setVisibility(View.VISIBLE);
        } else {
            acceptButton.setVisibility(View.VISIBLE);
            unacceptButton.setVisibility(View.GONE);
            acceptedLayout.setVisibility(View.GONE);
        }
    }

    private void loadColors() {
        // The stroke color comes from the streamer library's resources and the fill from this
        // app's resources.
        accentColor = ContextCompat.getColor(requireContext(), com.dorsara.streamer.R.color.red);
        overlayColor = ContextCompat.getColor(requireContext(), R.color.overlay_light);
    }

    private void findViews(View fragment) {
        acceptButton = (TextView) fragment.findViewById(R.id.tvBtnAccept);
        acceptedLayout = fragment.findViewById(R.id.llAccepted);
        unacceptButton = (TextView) fragment.findViewById(R.id.tvBtnUnaccept);
        distanceView = (TextView) fragment.findViewById(R.id.tvDistance);

        anywhereOverlay = fragment.findViewById(R.id.tvOverlayVideoAnywhere);
        progressView = fragment.findViewById(R.id.pb);
        overlayView = fragment.findViewById(R.id.vOverlay);
        directionsButton = (TextView) fragment.findViewById(R.id.tvBtnGetDirections);
    }

    private void initMap() {
        // The map lives in a child fragment with id map. Without one, nothing is drawn and no
        // region download starts.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if(supportMapFragment == null) {
            return;
        }

        supportMapFragment.getMapAsync((GoogleMap googleMap) -> onMapLoaded(googleMap));
    }

    private void drawMapContent() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        // Drawing comes before the download check. A download that succeeds later draws the
        // regions through showRegionalLocation.
        showLocationOnMap(activity);
        downloadIfMissingRegions();
    }

    private void onMapLoaded(final GoogleMap googleMap) {
        map = googleMap;
        // The map toolbar is turned off, so directions go only through the fragment's own button.
        map.getUiSettings().setMapToolbarEnabled(false);

        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        MapsInitializer.initialize(activity);

        // The camera moves need a laid-out map, and newLatLngBounds in particular requires the map
        // to have a size. So drawing waits for this callback.
        map.setOnMapLoadedCallback(() -> drawMapContent());
    }

    private void showRegionalLocation(Context context) {
        // A regional request with no region list is left for downloadIfMissingRegions to fetch.
        if(request.getRegionalLocation() == null || request.getRegionalLocation().isEmpty()) {
            return;
        }

        // The formatter is initialized with a context before polygons are read. The location text
        // is then refreshed, because it can change once regions are known.
        addressFormatter.initialize(context);
        List<List<LatLng>> polygons = addressFormatter.getRegionalPolygons();
        drawPolygons(polygons);
        zoomToPolygons(polygons);
        setLocationText(context);
    }

    private void showLocationOnMap(Context context) {
        if(request.isRegional()) {
            showRegionalLocation(context);
        } else if(request.isAddress()) {
            // An address request without both coordinates gets no marker, and the camera stays
            // where it is.
            if(request.getLatitude() == null || request.getLongitude() == null) {
                return;
            }

            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(request.getLatitude(), request.getLongitude()))
                    .title(request.getTitleLocalized(context));
            map.addMarker(options);
            // The zoom level is fixed at 15 around the address point.
            moveCameraToAddress();
        }
    }

    /**
     * The text fields come from the request's localized getters. The deadline text is computed
     * once, at bind time, and does not count down.
     */
    private void bindDetails(View fragment) {
        ((TextView) fragment.findViewById(R.id.tvText)).setText(request.getDetailsLocalized(getContext()));
        ((TextView) fragment.findViewById(R.id.tvTitle)).setText(request.getTitleLocalized(getContext()));
        ((TextView) fragment.findViewById(R.id.tvAddress)).setText(request.getAddressLocalized(getContext()));
        ((TextView) fragment.findViewById(R.id.tvDaysLeft)).setText(formatDeadline());

        bindPrice(fragment);
        setLocationText(requireContext());
        updateOverlay();
    }

    private void setLocationText(Context context) {
        // The visible text comes from the formatter, so it is set again after region data loads or
        // the request is replaced.
        distanceView.setText(addressFormatter.getDisplayAddress(context, "..."));
    }

    private String formatDeadline() {
        // A negative value means the deadline has passed. For example, a deadline 150000 ms ago
        // takes the expired branch.
        long timeLeftMillis = request.getDeadline() - System.currentTimeMillis();
        String textMessage;
        if (timeLeftMillis <= 0) {
            // Integer division gives whole minutes since expiry: 150000 ms gives 2.
            textMessage = getString(R.string.request_expired_before, (timeLeftMillis * -1) / (60 * 1000));
        } else {
            // Example: 95400000 ms is 95400 s. That gives minutes 1590 % 60 = 30 and hours 26,
            // then days 1 and hours 2.
            long timeLeftSeconds  = timeLeftMillis / 1000;
            long minutes = (timeLeftSeconds / 60) % 60;
            long hours   = timeLeftSeconds / 3600;
            long days = hours / 24;
            hours = hours % 24;

            // With at least one day left, the minutes are dropped, so the example reads due + "1"
            // + days_and + "2 " + hours. Under a day, the days text is empty and the minutes are
            // added.
            String daysString = days == 0 ? "" : days + getString(R.string.request_days_and);
            String minutesString = days == 0 ? " " + minutes + " " + getString(R.string.request_minutes) : "";
            textMessage = getString(R.string.request_tv_due) + daysString + hours + " " +
                    getString(R.string.request_hours) + minutesString;
        }

        return textMessage;
    }

    private void bindPrice(View fragment) {
        TextView price = (TextView) fragment.findViewById(R.id.tvPrice);
        View info = fragment.findViewById(R.id.ibInfo);

        // The price is hidden when the amount is missing or zero, or when there is no currency.
        // INVISIBLE keeps its layout space, and the info button then gets no click handler.
        if (request.getAmount() == null || request.getAmount().doubleValue() == 0 || request.getCurrency() == null) {
            price.setVisibility(View.INVISIBLE);
            info.setVisibility(View.INVISIBLE);
        } else {
            final String formattedPrice = request.getPriceFormatted();
            price.setText(formattedPrice);
            // The formatted price is captured once and shown inside the explanation dialog.
            info.setOnClickListener((View v) -> showPriceInfo(formattedPrice, v));
        }
    }

    private void showPriceInfo(String priceText, View v) {
        String explanation = getString(R.string.request_how_it_works, priceText);
        // Only a positive button is set. The 0 and null arguments leave out a second button.
        new DialogHelper(getActivity()).showCustomDialog(R.string.msg_payment_info_title,
                explanation,
                com.dorsara.streamer.R.string.btn_ok,
                null,
                0,
                null);
    }

    private void zoomToPolygons(List<List<LatLng>> polygons) {
        if(polygons == null) {
            return;
        }

        LatLngBounds bounds = computeBounds(polygons);
        // The 100 is padding in pixels around the combined bounds of all polygons.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
    }

    private LatLngBounds computeBounds(List<List<LatLng>> polygons) {
        // At least one point across all polygons is required, since LatLngBounds.Builder.build
        // rejects an empty builder.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for(List<LatLng> coordinates: polygons) {
            for(LatLng point: coordinates) {
                builder.include(point);
            }
        }
        return builder.build();
    }

    private void moveCameraToAddress() {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(request.getLatitude(), request.getLongitude()), 15);
        map.moveCamera(update);
    }

    private void updateDirectionsButton() {
        Context context =  getContext();
        if(context == null) {
            return;
        }

        // Enabled only when the request is not "anywhere", no download is running, and it is not a
        // regional request that already has polygons. For example, a regional request during its
        // download stays disabled.
        boolean enabled = !request.isAnywhere()
                && activeDownloadTask == null
                && !(request.isRegional() && addressFormatter.hasRegionalPolygons());
        directionsButton.setEnabled(enabled);
        // The text color follows the enabled state, because setEnabled alone does not change the
        // color here.
        directionsButton.setTextColor(ContextCompat.getColor(context, enabled ? R.color.selector_red_button : R.color.btn_disabled));
    }

    private void setProgressVisible(boolean visible) {
        // The dimming overlay and the spinner are shown and hidden together.
        int visibility = visible ? View.VISIBLE : View.GONE;
        overlayView.setVisibility(visibility);
        progressView.setVisibility(visibility);
    }

    private void bindClicks(View fragment) {
        acceptButton.setOnClickListener((View view) -> onAcceptClick(view));
        unacceptButton.setOnClickListener((View view) -> onUnacceptClick(view));
        ((TextView) fragment.findViewById(R.id.tvBtnUpload)).setOnClickListener((View view) -> onUploadClick(view));

        TextView goLive = (TextView) fragment.findViewById(R.id.tvBtnGoLive);
        // The go-live button is visible only for live requests and is the only way into checkIn.
        if(request.isLive()) {
            goLive.setOnClickListener((view) -> onGoLiveClick(view));
        } else {
            goLive.setVisibility(View.GONE);
        }

        directionsButton.setOnClickListener((view) -> onMapLinkClick(view));
    }

    private void updateOverlay() {
        // The shared overlay view is also switched by setProgressVisible, so whichever call runs
        // last decides its visibility.
        overlayView.setVisibility(request.isAnywhere() ? View.VISIBLE : View.GONE);
        anywhereOverlay.setVisibility(request.isAnywhere() ? View.VISIBLE : View.GONE);
    }

    private void onAcceptClick(View view) {
        toggleAcceptance();
    }

    private void onUnacceptClick(View view) {
        toggleAcceptance();
    }

    private void onUploadClick(View view) {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // When UploadManager.isQueued() returns true, the upload screen opens for this request.
        // Otherwise a dialog names the current upload and offers to view it.
        if(UploadManager.isQueued()) {
            UploadFragment fragment = UploadFragment.newInstance(request);
            ((MainActivity)activity).selectFragment(fragment, false);
        } else {
            showUploadInProgress();
        }
    }

    private void showUploadInProgress() {
        // The current upload's title goes into the message, and the second button leads to the
        // upload screen.
        String message = getString(R.string.request_still_uploading, UploadManager.getTitle());
        new DialogHelper(getActivity()).showCustomDialog(R.string.title_upload_in_progress, message, com.dorsara.streamer.R.string.btn_ok,
                null, R.string.btn_view_upload, (v) -> onViewUploadClick(v));
    }

    private void onGoLiveClick(View view) {
        checkIn();
    }

    private void onMapLinkClick(View view) {
        // The map URI is built by the formatter, so it follows the request's address or region.
        openMap(Uri.parse(addressFormatter.getMapUri(requireContext())));
    }

    private void onViewUploadClick(View view) {
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity == null) {
            return;
        }

        mainActivity.selectFragmentClass(UploadFragment.class);
    }

    private void openMap(Uri location) {
        if(getActivity() == null) {
            return;
        }

        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(location);

        // startActivity throws ActivityNotFoundException when no app handles the intent, so a
        // toast is shown instead.
        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.request_no_map), Toast.LENGTH_LONG).show();
        }
    }

    private void checkLiveStream() {
        // Runs on every resume for live requests. It needs a server URL and stream name in the
        // stored streaming config, and it holds activeTask while running.
        if (!request.isLive()) {
            return;
        }

        // With no stored config, or a config missing its server URL or stream name, the check is
        // skipped quietly.
        StreamingConfig streamingConfig = PersistenceManagerProvider.getManager().getStreamingConfig();
        if (streamingConfig == null) {
            return;
        }

        String server = streamingConfig.getServerUrl();
        String stream = streamingConfig.getStreamName();
        if (server == null || stream == null) {
            return;
        }

        // Only always() is overridden. Success and error keep the progress listener's default
        // behavior.
        ProgressDialogListener listener = new ProgressDialogListener(getActivity(), AppUtils.getContactingServerMessage(getContext())) {
            @Override
            public void always() {
                super.always();
                activeTask = null;
            }
        };

        AsyncOperation task = new LiveCheckTask(getActivity(), listener, request.getId(), stream);
        // The task is stored so onPause can detach it; always() clears it again.
        activeTask = task;
        task.executeInBackground();
    }

    void showPermissionRationale() {
        // The rationale dialog's retry asks for the permissions again through the same entry
        // point.
        showPermissionDenied(com.dorsara.streamer.R.string.permissions_try_again, (DialogInterface dialog, int button) -> PermissionHelper.requestCameraPermissions(this));
    }

    /**
     * An empty handler for the negative button. The AlertDialog still closes itself when a button
     * is tapped.
     */
    private static void noOpDialogCancel(DialogInterface dialog, int button) {

    }

    private static void noOpDialogClick(DialogInterface dialog, int button) {
    }

    void showSettingsPrompt() {
        // The settings variant opens the app details screen, because the system will no longer
        // show the permission dialog.
        showPermissionDenied(com.dorsara.streamer.R.string.permissions_goto_settings, (DialogInterface dialog, int button) -> openAppSettings(dialog, button));
    }

    private void openAppSettings(DialogInterface dialog, int button) {
        if(getActivity() == null) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK opens Settings in its own task, separate from this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The "package" URI with this app's package name targets the details page of this app
        // only.
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    void startStreaming() {
        // The config, chat config and region are gathered before validation, but only the config
        // can block the launch.
        StreamingConfig cfg = PersistenceManagerProvider.getManager().getStreamingConfig();
        ChatConfig chatConfig = buildChatConfig();
        StreamerRegion userRegion = PersistentProperties.getInstance().getStreamerRegion(getContext());

        // All four values are needed to stream. If any is missing, an error dialog is shown
        // instead of launching.
        if (cfg == null || cfg.getServerUrl() == null || cfg.getStreamName() == null || cfg.getStreamKey() == null) {
            new DialogHelper(getActivity()).showErrorResource(R.string.live_video_error_streaming_url_load);
            return;
        }

        Intent intent = new Intent(getContext(), MainActivityGLES.class);
        // MainActivityGLES receives the config under "extraStreamingConfig", plus this app's
        // package name.
        intent.putExtra("extraStreamingConfig", cfg);
        intent.putExtra("packageId", AppConfig.getPackageName());

        // The chat config and the region host are optional extras. They are added only when
        // present.
        if(chatConfig != null) {
            intent.putExtra("EXTRA_CHAT_CONFIG", chatConfig);
        }
        if (userRegion != null) {
            intent.putExtra("streamerHost", userRegion.getHost());
        }

        startActivity(intent);
    }

    private void downloadIfMissingRegions() {
        if(!request.isRegional()) {
            return;
        }

        // Only regional requests with a null or empty region list trigger a download.
        if(request.getRegionalLocation() != null && request.getRegionalLocation().size() > 0) {
            return;
        }

        startDownload();
    }

    private void startDownload() {
        NoOpAsyncListener listener = new NoOpAsyncListener() {
            @Override
            public void always() {
                // always() clears the slot and hides the progress overlay on every outcome.
                activeDownloadTask = null;
                setProgressVisible(false);
            }

            @Override
            public void onError(String shortMessage, ApiResult detailedMessage, ApiCall errLayer) {
                super.onError(shortMessage, detailedMessage, errLayer);

                // A null context means the fragment detached during the download, so no UI is
                // touched.
                Context context = getContext();
                if(context == null) {
                    return;
                }

                updateDirectionsButton();
                String requestMessage = "Error when downloading single request with id: " + request.getId();
                StringrLogger.info(requestMessage);
                StringrLogger.info(detailedMessage.toString());
                StringrLogger.info(errLayer.toString());
                new DialogHelper(context).showError("Error when downloading request's details");
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Context context = getContext();
                if(context == null) {
                    return;
                }

                // The download is read back from AppUtils by id rather than from the task. If it
                // is not found, only an error is logged and the old request stays.
                Request downloadedRequest = AppUtils.findRequestById(request.getId());
                if(downloadedRequest == null) {
                    StringrLogger.error("Could not find the downloaded request with id " + request.getId());
                } else {
                    // The request and the formatter are replaced together, then the regions and
                    // button are redrawn from the new data.
                    request = downloadedRequest;
                    addressFormatter = new AddressFormatter(request);
                    showRegionalLocation(context);
                    updateDirectionsButton();
                }
            }
        };
        activeDownloadTask = new DownloadRequestTask(requireContext(), listener, request.getId());
        // Progress is shown before the task starts, so always() can hide it even after a quick
        // failure.
        setProgressVisible(true);
        activeDownloadTask.executeInBackground();
    }

    static RequestDetailsFragment newInstance(Request request) {
        RequestDetailsFragment fragment = new RequestDetailsFragment();
        Bundle args = new Bundle();
        // Stored under the key onCreateView reads, so the request must be Serializable.
        args.putSerializable("selectedRequest", request);
        fragment.setArguments(args);

        return fragment;
    }

    private ChatConfig buildChatConfig() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            // Without an activity there is no chat config, and startStreaming then leaves out the
            // chat extra.
            return null;
        }

        User user = PersistenceManagerProvider.getManager().getUser(getActivity());
        // With no stored user, the id and name are null, but the config is still built from the
        // request id, environment and token.
        String userId = user != null ? user.getId() : null;
        String userName = user != null ? user.getName() : null;
        String token = PersistenceManagerProvider.getManager().getFirebaseToken();
        String requestId = request.getId();
        String env = AppConfig.getEnvironmentName(getActivity());
        return new ChatConfig(userId, userName, requestId, env, token);
    }

    private void showDialog(AlertDialog.Builder builder) {
        // No dialog is shown for a missing or finishing activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The previous dialog is dismissed first, so only one is tracked at a time.
        dismissDialog();
        dialog = builder.show();
    }

    private void showPermissionDenied(int positiveText, DialogInterface.OnClickListener listener) {
        // The dialog cannot be cancelled, so the user must pick quit or the positive action.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(com.dorsara.streamer.R.string.permissions_denied)
                .setMessage(com.dorsara.streamer.R.string.permissions_denied_hint)
                .setNegativeButton(com.dorsara.streamer.R.string.permissions_quit, (DialogInterface dialog, int button) -> noOpDialogCancel(dialog, button))
                .setPositiveButton(positiveText, listener)
                .setCancelable(false);

        showDialog(builder);
    }
}
