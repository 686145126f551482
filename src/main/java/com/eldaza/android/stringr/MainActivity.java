/*
 * Hosts the app's drawer, toolbar and a single fragment container, and routes launch intents, push
 * broadcasts, menu taps and permission results to the right screen. Screens are shown through
 * selectFragment, which clears the back stack and then either replaces the root screen (tagged
 * "TAG") or stacks one on top; applyScreen then sets the toolbar title, icon and right button from
 * the shown ScreenFragment. Back navigation pops the stack and re-applies a screen's toolbar. Push
 * and token receivers live from onResume to onPause, and the upload-result receiver lives from
 * onCreate to onDestroy. Facebook login goes from the login button callback through a Graph
 * profile request to LoginController.
 */
package com.eldaza.android.stringr;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.eldaza.android.stringr.application.MyApplication;
import com.eldaza.android.stringr.model.entity.LoginType;
import com.eldaza.android.stringr.model.entity.MyLocation;
import com.eldaza.android.stringr.model.entity.Request;
import com.eldaza.android.stringr.model.entity.User;

import app.logs.StringrLogger;
import app.persistence.PersistenceManagerProvider;
import app.constants.AppConstants;
import app.core.CrashReporter;
import app.core.MenuItem;
import app.common.DeviceIdProvider;
import app.common.DialogHelper;
import app.util.AppUtils;
import app.util.LoginDialogs;
import adapters.MenuAdapter;
import app.profile.AdvancedProfileFragment;
import app.profile.LoginFragment;
import app.profile.PhoneConfirmationFragment;
import app.profile.RegisterFragment;
import app.profile.RequestDetailsFragment;
import app.profile.RequestListFragment;
import app.profile.ScreenFragment;
import app.profile.UploadFragment;
import app.profile.UploadListFragment;
import location.LocationManager;
import ui.permission.PermissionDialog;

import app.ui.ConfigurableForFragment;
import app.holder.RightBarButtonHolder;
import app.holder.FragmentHolder;
import app.holder.KeyboardHolder;
import callbacks.NavigationHost;

import messaging.FcmTokenStore;

import app.common.LocationPermissionNotifier;
import app.common.LoginController;
import app.common.LoginRequest;
import app.common.UserSession;

import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ConfigurableForFragment, RequestDetailsFragment.RequestDetailsListener, AdvancedProfileFragment.AdvancedProfileHost, NavigationHost, FragmentHolder, RightBarButtonHolder, KeyboardHolder {

    //helper services
    BroadcastReceiver gcmReceiver;
    /**
     * Both this and gcmReceiver are rebuilt on every onResume and unregistered in onPause, so each
     * field holds only the latest instance.
     */
    BroadcastReceiver pushReceiver;

    //drawer related
    private DrawerLayout drawerLayout;
    ImageView menuIcon;
    TextView titleView;
    private TextView actionButton;
    ListView menuList;

    /**
     * Registered once per onCreate on the application context and released in onDestroy; it stays
     * null when onCreate returns early.
     */
    BroadcastReceiver transactionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch that only brought an existing task forward finishes at once, before any layout
        // or receiver is set up, and leaves the running instance in charge.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_stringr_container);

        // Views must be bound before showMenuButton and setupDrawerMenu, which use menuIcon,
        // menuList and drawerLayout.
        logStartupState();
        findViews();
        showMenuButton();
        setupDrawerMenu();


        // Until the "intro" preference is true, outside debug mode the intro screen is started and
        // this activity finishes, so receiver registration below is skipped.
        if(!AppUtils.getAppPreferences(this).getBoolean("intro", false) && !AppConstants.debugMode) {
            Intent intent = new Intent();
            intent.setClass(this,IntroActivity.class);
            startActivity(intent);
            finish();
            return;
        } else {
            if (UserSession.isLoggedOut(this)) {
                handleIntent(getIntent());
            } else {
                // Only a logged-in launch honours the requestLocation extra, by zeroing
                // lastSendTime before the intent is handled.
                if (getIntent().getBooleanExtra("requestLocation", false)) {
                    LocationManager.getInstance(this).lastSendTime = 0;
                }
                handleIntent(getIntent());
            }
        }
        registerTransactionReceiver();
        LocationPermissionNotifier.getInstance().cancelNotifications(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Needed because both early returns in onCreate skip registerTransactionReceiver and leave
        // the field null.
        if (transactionReceiver != null) {

            getApplicationContext().unregisterReceiver(transactionReceiver);

        }
        // Pairs with cancelNotifications in onCreate: notifications are cancelled while the
        // activity lives and rescheduled when it goes. An instance that only brought the task
        // forward leaves them to the activity still running.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
            LocationPermissionNotifier.getInstance().scheduleIfNeeded(this);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // activityStarted here and activityStopped in onStop must stay balanced, one pair per
        // start/stop cycle.
        MyApplication.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.getInstance().activityStopped();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Registering here and unregistering in onPause means push and token broadcasts reach only a
     * visible activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerPushReceivers();
        registerGcmReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 200 restarts location; other codes and
        // cancelled results are ignored.
        if (resultCode == RESULT_OK && requestCode == 200) {
            StringrLogger.info("MainActivity.onActivityResult SETTINGS_CODE_LOCATION");
            LocationManager.getInstance(this).startLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each case acts on grantResults[0] only; an empty array, as when the prompt is dismissed,
        // counts as not granted.
        switch (requestCode) {
            case 302:
                // On grant, location updates resume; an error is shown only for an explicit
                // denial, so an empty result shows nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    StringrLogger.info("MainActivity.onRequestPermissionResult PERMISSION_CODE_LOCATION");
                    LocationManager.getInstance(this).resumeLocation();
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        AppUtils.showLocationPermissionError(this, permissions[0]);
                    }

                }
                break;
            // On grant the camera capture starts in the UploadFragment found on screen, if any;
            // otherwise a camera-specific error dialog is shown.
            case UploadFragment.PICK_CAMERA_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    UploadFragment uploadFragment = findUploadFragment(getSupportFragmentManager());
                    if (uploadFragment != null) {
                        uploadFragment.startCameraCapture();
                    }
                } else {
                    // No permission granted
                    showCameraPermissionError();
                }
                return;
            }
            case 304:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    UploadListFragment fragment = findUploadListFragment(getSupportFragmentManager());
                    if (fragment != null) {
                        fragment.fetchUploadsFromServer();
                    }
                } else {
                    // No permission granted
                    showStoragePermissionError();
                }
                return;
            // On grant the media picker of the UploadFragment on screen is opened; a denial shows
            // the storage error.
            case UploadFragment.PICK_MEDIA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    UploadFragment uploadFragment = findUploadFragment(getSupportFragmentManager());
                    if (uploadFragment != null) {
                        uploadFragment.launchPicker();
                    }
                } else {
                    // No permission granted
                    showStoragePermissionError();
                }
                return;
            // On grant startCameraCapture is called on the UploadFragment on screen; a denial
            // shows the storage error rather than the camera one.
            case UploadFragment.READ_EXTERNAL_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    UploadFragment uploadFragment = findUploadFragment(getSupportFragmentManager());
                    if (uploadFragment != null) {
                        uploadFragment.startCameraCapture();
                    }
                } else {
                    // No permission granted
                    showStoragePermissionError();
                }
                return;


        }

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer absorbs the back press and nothing is popped.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);

        } else {
            FragmentManager m = getSupportFragmentManager();
            // The toolbar is reset from the root screen tagged "TAG" by selectFragment before
            // super pops the top entry, so with one stacked screen the bar matches what becomes
            // visible.
            if (m.getBackStackEntryCount() > 0) {
                ScreenFragment s = (ScreenFragment) m.findFragmentByTag("TAG");
                if (s != null) {
                    applyScreen(s);
                }
            }
            super.onBackPressed();
        }
    }


    /**
     * Must be called with the CallbackManager that receives the login activity result; success
     * triggers a profile request, cancel is only logged, and error shows the exception message.
     */
    public void registerFacebookCallback(CallbackManager callbackManager, LoginButton loginButton) {
        loginButton.registerCallback(
                callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        requestFacebookProfile(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        Log.d("Stringr", "FB cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("Stringr", "FB error");
                        new DialogHelper(MainActivity.this).showError(exception.getMessage());
                    }
                });
    }


    @Override
    public void navigateBack() {
        FragmentManager m = getSupportFragmentManager();
        // The pop runs synchronously, so the lookup below sees the screen now on top, which may be
        // another stacked screen (a survey page). With no screen left, the request list is opened.
        m.popBackStackImmediate();
        Fragment s = m.findFragmentById(R.id.container);
        if (s instanceof ScreenFragment) {
            applyScreen((ScreenFragment) s);
        } else {
            selectFragmentClass(RequestListFragment.class);
        }
    }

    /**
     * Pops every entry down to and including the one named target; showFragment and selectFragment
     * name entries by fragment class name.
     */
    @Override
    public void navigateBackTo(String target) {
        FragmentManager m = getSupportFragmentManager();
        // This pop is queued, not immediate, so the toolbar is taken from the "TAG" root screen
        // rather than from the container's current fragment.
        m.popBackStack(target, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ScreenFragment s = (ScreenFragment) m.findFragmentByTag("TAG");
        if (s != null) {
            applyScreen(s);
        }
    }


    @Override
    public void setRightBarButtonEnabled(boolean value) {
        actionButton.setEnabled(value);
        // Enabled uses the red button color, disabled the grey one; the null theme resolves the
        // colors without a theme.
        actionButton.setTextColor(getResources().getColor((value)?R.color.selector_red_button:R.color.btn_disabled, null));
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm==null) {
            return;
        }
        View v = getCurrentFocus();
        // With nothing focused a throwaway View is used so there is still a View to take a window
        // token from.
        if(v==null) {
            v = new View(this);
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void showFragment(Fragment f, boolean addToBackStack) {
        StringrLogger.info("replaceFragment " + f.getClass().getSimpleName());
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // When addToBackStack is true, the entry is named after the fragment class so navigateBackTo can
        // target it. The fragment gets no tag, so lookups by "TAG" or class name miss it; the
        // find*Fragment helpers fall back to the container id.
        if (addToBackStack) {
            t.addToBackStack(f.getClass().getName());
        }
        t.replace(R.id.container, f);
        t.commit();
    }


    @Override
    public void applyScreen(ScreenFragment fragment) {
        // showsBackButton picks the back icon, otherwise the menu icon. A non-null subtitle
        // becomes the text of a visible, enabled action button wired to the fragment's listener;
        // null hides the button.
        setTitleText(fragment.getTitle(this));
        if(fragment.showsBackButton()) {
            showBackButton();
        } else {
            showMenuButton();
        }
        if(fragment.getSubtitle(this)!=null) {
            actionButton.setText(fragment.getSubtitle(this));
            actionButton.setVisibility(View.VISIBLE);
            setRightBarButtonEnabled(true);
            actionButton.setOnClickListener(fragment.getRightBarButtonListener());
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMenuClickListener(View.OnClickListener listener) {
        menuIcon.setOnClickListener(listener);
    }

    ///////////////////////////////////////////////////////
    //// private methods

    private void handleFacebookProfile(AccessToken token, JSONObject json, GraphResponse response) {
        // The Graph callback arrives asynchronously, so a finishing activity drops it without
        // showing dialogs or logging in.
        if (isFinishing()) {
            return;
        }
        if (json != null) {

            try {

                // Email and name may be absent or JSON null; each becomes a Java null instead of
                // throwing.
                String email = (!json.isNull("email")) ? json.getString("email") : null;
                String fullName = (!json.isNull("name")) ? json.getString("name") : null;
                // The Facebook access token string is sent as the password of a FACEBOOK-type
                // LoginRequest, with no username.
                String password = token.getToken();

                LoginRequest request = new LoginRequest(email, null, password, LoginType.FACEBOOK);
                request.setFullName(fullName);
                // Any exception while building or starting the login shows the same generic error
                // as a missing profile.
                new LoginController().login(MainActivity.this, request);

            } catch (Exception e) {
                new DialogHelper(MainActivity.this).showError("Facebook login failed. Please try again.");
            }
        } else {
            new DialogHelper(MainActivity.this).showError("Facebook login failed. Please try again.");

        }
    }

    private void closeDrawerAfterLogin() {
        drawerLayout.closeDrawers();
    }

    /**
     * Looks up by class-name tag first, which only selectFragment with alwaysAdd sets, then falls
     * back to whatever sits in the container; returns null when neither is an UploadListFragment.
     */
    private UploadListFragment findUploadListFragment(FragmentManager fm) {
        // try tag first
        Fragment byTag = fm.findFragmentByTag(UploadListFragment.class.getName());

        if (byTag == null) {
            // fallback to container
            Fragment current = fm.findFragmentById(R.id.container);
            if (current instanceof UploadListFragment) {
                byTag = current;
            }
        }

        if (byTag instanceof UploadListFragment) {
            return (UploadListFragment) byTag;
        }
        return null;
    }

    private void onLoginDialogClick(View v) {
        selectFragmentClass(LoginFragment.class);
        // The drawer is closed after a 100 ms delay instead of at once.
        new Handler().postDelayed(this::closeDrawerAfterLogin, 100);
    }

    private void closeDrawerAfterSelect() {
        drawerLayout.closeDrawers();
    }

    private void onMenuItemClick(AdapterView parent, View view, int position, long id) {
        MenuItem menuItem = (MenuItem) menuList.getItemAtPosition(position);
        // Only in debug mode, choosing the request list while logged out shows a login dialog
        // instead of opening the list.
        if (AppConstants.debugMode && (menuItem.getTargetClass().equals(RequestListFragment.class)) && (UserSession.isLoggedOut(this))) {
            LoginDialogs.showLoginDialog(this,this::onLoginDialogClick);
                    } else {
            selectFragmentClass(menuItem.getTargetClass());
            new Handler().postDelayed(this::closeDrawerAfterSelect, 100); //close drawer
                    }
    }


    private void onMenuBackClick(View view) {
        navigateBack();
    }

    private void onMenuClick(View view) {
        drawerLayout.openDrawer(Gravity.START);

    }

    /**
     * Logs the push token, device id, saved user and last saved location at startup, and passes a
     * saved user to the crash reporter.
     */
    private void logStartupState() {
        StringrLogger.info("MainActivity.onCreate()");
        StringrLogger.info("MainActivity GCM Token: " + FcmTokenStore.getToken(this));

        DeviceIdProvider deviceIdProvider = new DeviceIdProvider(this);
        StringrLogger.info("DeviceID: " + deviceIdProvider.getDeviceId());

        User user = PersistenceManagerProvider.getManager().getSavedUser(this);
        if (user != null) {
            CrashReporter crashReporter = CrashReporter.getInstance();
            crashReporter.setUserInfo(user);
            StringrLogger.info("user.id = " + user.getId());
            StringrLogger.info("user.name = " + user.getName());
        }

        MyLocation latestLocation = PersistenceManagerProvider.getManager().getSavedLocation(this);
        if (latestLocation != null) {
            StringrLogger.info("latestLocation = " + latestLocation.getLat() + ", " + latestLocation.getLng());
        }
    }

    /**
     * Listens for the app's own "gcmRegistered" broadcast; RECEIVER_NOT_EXPORTED keeps other apps
     * from delivering to it.
     */
    private void registerGcmReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("gcmRegistered");
        gcmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String gcmToken = intent.getStringExtra("firebaseGcmToken");
                // A non-null token zeroes lastSendTime and asks LocationManager for a fresh
                // location; a missing token is ignored.
                if (gcmToken != null) {
                    LocationManager.getInstance(MainActivity.this).lastSendTime = 0;
                    LocationManager.getInstance(MainActivity.this).requestLocationWithCallback(MainActivity.this, true, null, null);
                }

            }
        };
        getApplicationContext().registerReceiver(gcmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * A push carrying a serialized Request opens its detail screen; a push without one opens the
     * request list.
     */
    private void registerPushReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcastActionReceivedPushWithRequest");
        intentFilter.addAction("broadcastActionReceivedPushWithoutRequest");
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("broadcastActionReceivedPushWithRequest".equals(intent.getAction())) {
                    Request selectedRequest = (Request) intent.getSerializableExtra("selectedRequest");
                    openRequestDetail(selectedRequest);
                } else if ("broadcastActionReceivedPushWithoutRequest".equals(intent.getAction())) {
                    selectFragmentClass(RequestListFragment.class);
                }
            }
        };

        // Unlike the other receivers this one is registered on the activity context, matching the
        // unregisterReceiver call in unregisterReceivers.
        registerReceiver(pushReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Reports upload results with a dialog; the success dialog's first button opens the upload
     * list.
     */
    private void registerTransactionReceiver() {
        // Register broadcast receiver for transaction completion
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.eldaza.transaction.finished");
        transactionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String transactionId = intent.getStringExtra("transactionId");
                // A missing isSuccess extra defaults to true, so such a broadcast is reported as a
                // completed upload.
                boolean success = intent.getBooleanExtra("isSuccess",true);
                if (success) {
                    String messageFormat = getString(R.string.upload_complete, transactionId);
                    new DialogHelper(MainActivity.this).showCustomDialog(
                            R.string.lbl_upload_finished,
                            messageFormat,
                            R.string.btn_my_uploads,
                            this::openUploads,
                            R.string.btn_ok,
                            null
                    );
                } else {
                    String messageFormat = getString(R.string.upload_failed, transactionId);
                    String messageTitle = getString(R.string.upload_failed_title);
                    new DialogHelper(MainActivity.this).showFailure(messageTitle,messageFormat);
                }
            }

            private void openUploads(View view) {
                 selectFragmentClass(UploadListFragment.class);
            }
        };
        getApplicationContext().registerReceiver(transactionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Checks in fixed priority: a selectedRequestId extra, then the open-upload action, then the
     * logout extra, then login state. For example an intent with both selectedRequestId and
     * logout=true opens the request, not the login screen.
     */
    private void handleIntent(Intent intent) {
        String selectedRequestIdFromPush = intent.getStringExtra("selectedRequestId");
        boolean hasLogOutExtra = intent.getBooleanExtra("logout",false);
        boolean forceLogout = intent.getBooleanExtra("forceLogout",false);

        // The request is looked up by id through AppUtils.findRequestById; when none is found the
        // list is shown instead of a detail screen.
        if (selectedRequestIdFromPush != null) {
            Request selectedRequest = AppUtils.findRequestById(selectedRequestIdFromPush);

            if (selectedRequest != null) {
                openRequestDetail(selectedRequest);
            } else {
                selectFragmentClass(RequestListFragment.class);
            }
        } else if ("INTENT_ACTION_OPEN_UPLOAD_FRAGMENT".equals(intent.getAction())) {
            selectFragmentClass(UploadFragment.class);
        } else {
            // Logout always shows the login screen; forceLogout adds an invalid-session error on
            // top of it.
            if(hasLogOutExtra) {
                    selectFragmentClass(LoginFragment.class);
                if (forceLogout) {
                    new DialogHelper(MainActivity.this).showError(getString(R.string.error_message_invalid_session));
                }
            } else {
                // A logged-out user sees the login screen only in debug mode; otherwise the
                // request list opens whatever the login state.
                if (UserSession.isLoggedOut(this)) {
                    if (AppConstants.debugMode) {
                        selectFragmentClass(LoginFragment.class);
                    } else {
                        selectFragmentClass(RequestListFragment.class);
                    }
                } else {
                    selectFragmentClass(RequestListFragment.class);
                }
            }
        }
    }

        /**
         * Receivers registered on different contexts are unregistered on the same contexts they
         * were registered on.
         */
        private void unregisterReceivers() {
        try {
            if (pushReceiver != null) {
                unregisterReceiver(pushReceiver);
            }
            if (gcmReceiver != null) {
                // registered on the application context
                getApplicationContext().unregisterReceiver(gcmReceiver);
            }
        } catch (Exception e) {
            // receivers may already be unregistered
        }
    }

    /**
     * The layout must contain every id used here, since later calls use these fields without null
     * checks.
     */
    private void findViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuIcon = (ImageView) findViewById(R.id.ivMenu);
        titleView = (TextView) findViewById(R.id.tvTitle);
        actionButton = (TextView) findViewById(R.id.tvAction);
        menuList = (ListView) findViewById(R.id.lvMenu);
    }

    /**
     * Runs a Graph "me" request asynchronously for the listed fields and hands the result, with
     * the token, to handleFacebookProfile.
     */
    private void requestFacebookProfile(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                (json, response) -> handleFacebookProfile(accessToken, json, response));
        Bundle parameters = new Bundle();
        // The Graph API returns only the fields requested here, so email and name need to be
        // listed for handleFacebookProfile to read them.
        parameters.putString("fields", "id,email,name,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Same tag-then-container lookup as findUploadListFragment, returning null when no
     * UploadFragment is found.
     */
    private UploadFragment findUploadFragment(FragmentManager fm) {
        // try tag first
        Fragment byTag = fm.findFragmentByTag(UploadFragment.class.getName());

        if (byTag == null) {
            // fallback to container
            Fragment current = fm.findFragmentById(R.id.container);
            if (current instanceof UploadFragment) {
                byTag = current;
            }
        }

        if (byTag instanceof UploadFragment) {
            return (UploadFragment) byTag;
        }
        return null;
    }

    private void showCameraPermissionError() {
        // shouldShowRequestPermissionRationale is true after a plain denial and false once the
        // user chose not to be asked again, which selects the message text.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            new DialogHelper(this).showTitledError(R.string.error_title_no_camera_permission,
                    getString(R.string.error_message_no_camera_permission));
        } else {
            new DialogHelper(this).showTitledError(R.string.error_title_no_camera_permission,
                    getString(R.string.error_message_no_camera_permission_dont_ask));
        }
    }

    /**
     * Same rationale check as for the camera, keyed on READ_EXTERNAL_STORAGE, shown through
     * PermissionDialog with a different dismiss label.
     */
    private void showStoragePermissionError() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // User said “no” (we can ask again)
            PermissionDialog.show(this,R.string.error_title_no_read_permission,R.string.error_message_no_read_permission,R.string.btn_cancel);

        } else {
            // User checked “Don’t ask again” → Android will not show the system prompt.
            PermissionDialog.show(
                    this,
                    R.string.error_title_no_read_permission,
                    R.string.error_message_no_read_permission_dont_ask,
                    R.string.btn_no_thanks);

        }
    }


    /**
     * Fills the drawer list from MenuItem.getMenuItems; a tap on an item goes to onMenuItemClick.
     */
    private void setupDrawerMenu() {
        List<MenuItem> items = MenuItem.getMenuItems(this);

        MenuAdapter menuAdapter = new MenuAdapter(this, items);
        menuList.setAdapter(menuAdapter);
        menuList.setClickable(true);
        menuList.setOnItemClickListener(this::onMenuItemClick);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Opening the drawer hides the soft keyboard so it does not cover the menu.
                hideKeyboard();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

    }


    /**
     * Turns the toolbar icon into a back arrow whose tap runs navigateBack.
     */
    public void showBackButton() {
        menuIcon.setImageResource(R.drawable.back);
        setMenuClickListener(this::onMenuBackClick);
    }

    /**
     * Restores the menu icon, whose tap opens the drawer from the start edge.
     */
    public void showMenuButton() {
        menuIcon.setImageResource(R.drawable.ic_menu);
        menuIcon.setOnClickListener(this::onMenuClick);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    //////////////////////////////////////////
    // public methods

    public void openFacebookRegistration(LoginRequest loginRequest) {
        // An existing RegisterFragment found by class-name tag is refilled instead of replaced;
        // otherwise a new one becomes the root screen with the request as its "extraPotentialUser"
        // argument.
        Fragment existingRegister = getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getName());
        if(existingRegister!=null) {
            ((RegisterFragment)existingRegister).fillFromUser(loginRequest);
        } else {
            RegisterFragment r = new RegisterFragment();
            Bundle b = new Bundle();
            b.putSerializable("extraPotentialUser", loginRequest);
            r.setArguments(b);
            selectFragment(r, false);
        }

    }

    /**
     * Stacks the phone confirmation screen over the root so back returns to it; sendOnStart is set
     * on the instance, not in its arguments.
     */
    public void openPhoneVerification(LoginRequest loginRequest,boolean sendOnStart) {
        PhoneConfirmationFragment f = new PhoneConfirmationFragment();
        Bundle b = new Bundle();
        b.putSerializable("extraPotentialUser", loginRequest);
        f.setArguments(b);
        f.sendOnStart = sendOnStart;
        selectFragment(f, true);
    }



    /**
     * Builds the screen by reflection, so cls needs a public no-argument constructor and a
     * ScreenFragment type; any failure is only logged and the current screen stays.
     */
    public void selectFragmentClass(Class<?> cls) {
        try {
            ScreenFragment f = (ScreenFragment) cls.newInstance();
            selectFragment(f, false);
        } catch (Exception e) {
            StringrLogger.errorWithCause("Exception in selectFragment fragmentClass.newInstance()"+cls.getSimpleName()+" Activity.isFinishing=" + isFinishing(), e);
        }
    }


    /**
     * Every call clears the whole back stack first. With alwaysAdd the fragment is added over the
     * current root, tagged and named by class name, so back can pop it; otherwise it replaces the
     * root under tag "TAG" with no stack entry.
     */
    public void selectFragment(ScreenFragment f,boolean alwaysAdd) {
        try {
            StringrLogger.info("selectFragment " + f.getClass().getSimpleName());
            FragmentManager m = this.getSupportFragmentManager();

            //clear back stack
            m.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentTransaction tx = m.beginTransaction();
            // For example openRequestDetail adds the detail over the list; a later back press pops
            // it and onBackPressed re-applies the list's toolbar.
            if (alwaysAdd) {
                tx.add(R.id.container, f, f.getClass().getName());
                tx.addToBackStack(f.getClass().getName());
            } else {
                tx.replace(R.id.container, f, "TAG");
            }
            tx.commit();
            // The toolbar is applied right after commit, without waiting for the fragment to
            // attach.
            applyScreen(f);
        } catch (Exception e) {
            StringrLogger.errorWithCause("Exception in selectFragment "+f.getClass().getSimpleName()+" Activity.isFinishing=" + isFinishing(), e);
        }
    }

    /**
     * Re-applies the icon and right button of the screen on top, keeping the title text set with
     * setTitleText.
     */
    public void refreshToolbar() {
        // Does nothing when the container is empty or holds a fragment that is not a
        // ScreenFragment.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.container);
        if (top instanceof ScreenFragment) {
            CharSequence title = titleView.getText();
            applyScreen((ScreenFragment) top);
            titleView.setText(title);
        }
    }

    public void openHome() {
        selectFragmentClass(RequestListFragment.class);
    }

    /**
     * The drawer closes at once when asked, while the login runs through LoginController.
     */
    public void logIn(LoginRequest loginRequest, boolean closeDrawer) {
        new LoginController().login(this, loginRequest);
        if (closeDrawer) {
            closeDrawerAfterLogin();
        }
    }

    /**
     * A screen that lacks its arguments is left through navigateBack, which may open the request
     * list if nothing else is stacked.
     */
    @Override
    public void onMissingArguments() {
        navigateBack();
    }

    /**
     * Used by push broadcasts and handleIntent; the request is stacked over the root via
     * selectFragment with alwaysAdd.
     */
    void openRequestDetail(Request selectedRequest) {
        RequestDetailsFragment fragment = new RequestDetailsFragment();
        Bundle b = new Bundle();
        b.putSerializable("selectedRequest", selectedRequest);
        fragment.setArguments(b);
        selectFragment(fragment,true);
    }




}
