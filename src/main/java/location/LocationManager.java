/*
 * Keeps one process-wide instance that gets the device location from the fused location provider,
 * stores each fix with LocationUtils and hands it to a listener and to the server. A request first
 * delivers a saved location that is still fresh and records the listener and completion callback
 * in fields. It then checks settings and permissions through the activity, or goes straight to
 * requestSingleLocation, which reads the last known location and starts updates. The first update
 * is saved, sent, given to the listener, and then updates stop and both fields are cleared. A
 * newer request replaces a pending one.
 */
package location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.entity.MyLocation;

import java.io.IOException;
import java.util.Date;

import app.common.DeviceIdProvider;
import app.common.DialogHelper;
import app.core.AppConfig;
import app.logs.StringrLogger;
import messaging.FcmTokenStore;
import app.codec.JsonBodyCodec;
import app.persistence.PersistenceManagerProvider;
import app.persistence.PersistentProperties;
import requests.SendLocationTask;
import ui.permission.LocationPermissionView;
import app.util.AppUtils;
import app.util.LocationUtils;

public class LocationManager {
    /**
     * Created by the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static LocationManager instance;
    /**
     * Only the application context is kept, so the long-lived singleton holds no reference to an
     * activity.
     */
    protected Context appContext;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Listener and completion callback of the current request; set by requestLocationWithCallback
     * and cleared by stopLocationUpdates or when fine permission is missing.
     */
    private LocationListener locationListener = null;
    private AsyncListener completionCallback = null;
    /**
     * Stops the repeating location job from being scheduled on every request;
     * setRepeatingJobStarted can reset it.
     */
    private boolean repeatingJobStarted = false;
    /**
     * While true, every location passes isFreshLocation regardless of age; stopLocationUpdates
     * sets it back to true after each fix.
     */
    private boolean forceRefresh = true;
    /**
     * Receives the locations requested through refreshLocation.
     */
    private final MutableLiveData liveData = new MutableLiveData();
    /**
     * Starts at zero, so the first sendLocationToServer call passes the fifteen-minute throttle.
     */
    public long lastSendTime;

    private LocationManager(Context context) {
        super();
        StringrLogger.info("MyLocationManager constructor");
        appContext = context.getApplicationContext();
        initLocationRequest();
        initLocationCallback();
    }

    /**
     * Below Android 10 background access has no separate permission, so it is never reported
     * missing there; from Android 10 on it counts only when the caller asked for background
     * access.
     */
    private boolean isBackgroundPermissionMissing(boolean withBackground) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        return withBackground && ContextCompat.checkSelfPermission(this.appContext, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED;
    }

    private boolean isFinePermissionMissing() {
        return !hasFinePermission();
    }

    private boolean needsPermissionRequest(boolean withBackground) {
        return isFinePermissionMissing() || isBackgroundPermissionMissing(withBackground);
    }

    private void showPermissionSnackbar(Activity activity, String permission) {
        LocationPermissionView.show(activity.findViewById(R.id.drawer_layout), activity, permission, 302);
    }

    /**
     * Fine permission is requested first and background only once fine is granted; null means
     * nothing is missing. For example, on Android 10 with fine granted, background denied and
     * withBackground true, the background permission is returned.
     */
    private String getPermissionToRequest(boolean withBackground) {
        if (isFinePermissionMissing()) {
            return "android.permission.ACCESS_FINE_LOCATION";
        }
        if (isBackgroundPermissionMissing(withBackground) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "android.permission.ACCESS_BACKGROUND_LOCATION";
        }
        return null;
    }

    /**
     * When a rationale is due the snackbar is shown; otherwise a permission asked for before shows
     * an error only for fine location and nothing for background, and a permission never asked for
     * gets the snackbar.
     */
    private void askForPermission(Activity activity, boolean withBackground) {
        String permissionToRequest = getPermissionToRequest(withBackground);
        StringrLogger.info("AskForPermission " + permissionToRequest);
        if (permissionToRequest == null) {
            return;
        }
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionToRequest);
        StringrLogger.info("shouldShowRequestPermissionRationale " + shouldShowRequestPermissionRationale);
        if (shouldShowRequestPermissionRationale) {
            showPermissionSnackbar(activity, permissionToRequest);
            return;
        }
        if (new PersistentProperties().hasAskedForLocationPermission(activity, permissionToRequest)) {
            if ("android.permission.ACCESS_FINE_LOCATION".equals(permissionToRequest)) {
                AppUtils.showLocationPermissionError(activity, permissionToRequest);
            }
        } else {
            showPermissionSnackbar(activity, permissionToRequest);
        }
    }

    // A location counts as fresh if refresh is forced or it is at most ten minutes old.
    private boolean isFreshLocation(long locationTime) {
        // With forceRefresh false, a fix taken five minutes ago passes and one taken eleven
        // minutes ago fails.
        return this.forceRefresh || locationTime > new Date().getTime() - 600000;
    }

    public static LocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManager(context);
        }
        return instance;
    }

    /**
     * Reads the last known location and also starts active updates, so the listener can get a
     * cached fix first and a fresh one from locationCallback later.
     */
    private void requestSingleLocation() {
        StringrLogger.info("getSingleLocation");
        if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            Task<Location> task = this.locationClient.getLastLocation();
            OnSuccessListener<Location> successListener = new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    onSingleLocation(location);
                }
            };
            task.addOnSuccessListener(successListener);
            // The update callback stops updates after its first result, so this yields one fix.
            locationClient.requestLocationUpdates(locationRequest, this.locationCallback, null);
            if (!repeatingJobStarted) {
                StringrLogger.info("Start Repeating Location Job");
                LocationUtils.scheduleLocationJob(this.appContext);
                repeatingJobStarted = true;
            }
        } else {
            StringrLogger.info("no permissions");
            // Without permission no update will arrive, so the completion callback is fired here
            // and the pending state cleared so the caller still gets a completion signal.
            AsyncListener completionCallback = this.completionCallback;
            if (completionCallback != null) {
                completionCallback.always();
                this.completionCallback = null;
                this.locationListener = null;
            }
        }
    }

    private boolean hasFinePermission() {
        return ContextCompat.checkSelfPermission(this.appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    private void initLocationCallback() {
        // The client is created here, so the constructor must run this before any request or
        // stopLocationUpdates uses locationClient.
        this.locationClient = LocationServices.getFusedLocationProviderClient(this.appContext);
        this.locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                StringrLogger.info("Fresh location received");
                Location lastLocation = locationResult.getLastLocation();
                MyLocation savedLocation = LocationUtils.saveLocation(appContext, lastLocation);
                sendLocationToServer(savedLocation, completionCallback);
                if (locationListener != null) {
                    locationListener.onLocation(savedLocation);
                }
                stopLocationUpdates();
            }
        };
    }

    private void initLocationRequest() {
        // Zero intervals with high accuracy ask for a fix as soon as one is available; this same
        // request is what checkLocationSettings validates.
        this.locationRequest = LocationRequest.create().setInterval(0L).setFastestInterval(0L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    // Locations are sent to the server at most once every fifteen minutes.
    private boolean shouldSendLocation(long now) {
        // For example, with lastSendTime at 1,000,000 ms a call at 1,800,000 is skipped and one at
        // 1,900,001 sends.
        return now - this.lastSendTime > 900000;
    }

    /**
     * The action runs only with fine permission, and the prompt check still follows, so with fine
     * granted but background missing the location is requested and background access is asked for
     * too.
     */
    private void onLocationSettingsSatisfied(Action action, Activity activity, boolean withBackground, LocationSettingsResponse response) {
        if (hasFinePermission()) {
            action.onReady();
        }
        if (!activity.isFinishing() && this.needsPermissionRequest(withBackground)) {
            this.askForPermission(activity, withBackground);
        }
    }

    /**
     * A resolvable failure starts the system resolution flow, whose result returns to the activity
     * under request code 200; one other status code shows an error dialog and the remaining codes
     * end with no action.
     */
    private static void handleSettingsException(Activity activity, Exception e) {
        int statusCode = ((ApiException) e).getStatusCode();
        if (statusCode != CommonStatusCodes.RESOLUTION_REQUIRED) {
            if (statusCode == 8502) {
                new DialogHelper(activity).showError("Please enable location services on your device so that we can show you nearby requests and tag your footage with its location.");
            }
            return;
        }
        try {
            ((ResolvableApiException) e).startResolutionForResult(activity, 200);
        } catch (IntentSender.SendIntentException e2) {
        }
    }

    /**
     * Unlike the update callback, a cached last location is only saved and given to the listener,
     * not sent to the server; it is dropped when null, stale or when no listener is waiting.
     */
    private void onSingleLocation(Location location) {
        if (location != null && locationListener != null && isFreshLocation(location.getTime())) {
            MyLocation savedLocation = LocationUtils.saveLocation(this.appContext, location);
            this.locationListener.onLocation(savedLocation);
        }
    }

    /**
     * Below Android 10 only fine location is checked; from Android 10 on only the background
     * permission decides the result.
     */
    public static boolean lacksLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throttled by shouldSendLocation. With an empty token nothing is sent. lastSendTime is
     * updated only after the task starts, so an IOException lets the
     * next call try again.
     */
    public void sendLocationToServer(MyLocation myLocation, AsyncListener asyncListener) {
        if (appContext == null) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Each branch that starts no task calls always() itself, so the caller's listener gets a
        // completion signal whether or not anything was sent; when the task starts, the listener
        // goes to SendLocationTask instead.
        if (shouldSendLocation(currentTimeMillis)) {
            String token = FcmTokenStore.getToken(this.appContext);
            if (token.isEmpty()) {
                StringrLogger.info("sendLocationToServer gcmToken==null");
                if (asyncListener != null) {
                    asyncListener.always();
                }
                return;
            }
            try {
                StringrLogger.info("sendLocationToServer");
                String req = JsonBodyCodec.buildLocationPayload(myLocation, token, AppConfig.getPackageName(), new DeviceIdProvider(this.appContext).getDeviceId());
                SendLocationTask task = new SendLocationTask(appContext, asyncListener, req);
                task.executeInBackground();
                this.lastSendTime = currentTimeMillis;
                StringrLogger.info("success");
            } catch (IOException e) {
                StringrLogger.info("Error. sendLocationToServer: " + e.getMessage());
                if (asyncListener != null) {
                    asyncListener.always();
                }
            }
        } else {
            StringrLogger.info("sendLocationToServer don't send");
            if (asyncListener != null) {
                asyncListener.always();
            }
        }
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public void setRepeatingJobStarted(boolean repeatingJobStarted) {
        this.repeatingJobStarted = repeatingJobStarted;
    }

    /**
     * Besides stopping updates it drops the pending listener and callback and turns forceRefresh
     * back on, so the next request accepts any saved location.
     */
    public void stopLocationUpdates() {
        this.locationClient.removeLocationUpdates(this.locationCallback);
        this.locationListener = null;
        this.completionCallback = null;
        setForceRefresh(true);
    }

    /**
     * Both listeners are registered with the activity, so the Tasks API removes them when that
     * activity stops.
     */
    public void checkLocationSettings(Activity activity, boolean withBackground, final Action action) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(this.locationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        OnSuccessListener<LocationSettingsResponse> successListener = new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                onLocationSettingsSatisfied(action, activity, withBackground, response);
            }
        };
        task.addOnSuccessListener(activity, successListener);
        task.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public final void onFailure(Exception exception) {
                LocationManager.handleSettingsException(activity, exception);
            }
        });
    }

    public void refreshLocation(Activity activity) {
        // Each location is posted with setValue, which LiveData requires to run on the main
        // thread.
        requestLocation(activity, false, this.liveData::setValue);
    }

    public LiveData getLiveData() {
        return this.liveData;
    }

    public void requestLocation(Activity activity, boolean withBackground, LocationListener locationListener) {
        requestLocationWithCallback(activity, withBackground, locationListener, null);
    }

    public void requestLocationWithCallback(Activity activity, boolean withBackground, LocationListener locationListener, AsyncListener completionCallback) {
        MyLocation myLocation = PersistenceManagerProvider.getManager().getSavedLocation(appContext);
        // A saved location that is still fresh goes to the listener at once, so the listener may
        // be called twice: with this saved fix and later with a new one.
        if (myLocation != null && locationListener != null && isFreshLocation(myLocation.getTime())) {
            locationListener.onLocation(myLocation);
        }
        // These replace the listener and callback of any earlier request that has not finished
        // yet.
        this.locationListener = locationListener;
        this.completionCallback = completionCallback;
        // Without an activity no settings check or permission prompt can be shown, so the request
        // runs directly and ends through the permission branch if fine access is missing.
        if (activity != null) {
            checkLocationSettings(activity, withBackground, () -> requestSingleLocation());
        } else {
            requestSingleLocation();
        }
    }

    /**
     * Restarts a request with whatever listener and callback are currently stored; they may be
     * null after an earlier fix.
     */
    public void resumeLocation(){
        requestSingleLocation();
    }

    public void startLocation(){
        requestSingleLocation();
    }

    public interface LocationListener {

        void onLocation(MyLocation myLocation);
    }

    public interface Action {

        void onReady();
    }
}
