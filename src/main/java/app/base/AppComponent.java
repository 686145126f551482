package app.base;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.eldaza.android.stringr.R;

/**
 * The process-wide values and actions of the app, set once by MyApplication through init.
 */
public abstract class AppComponent {

    private static AppComponent instance;

    public static void init(AppComponent component) {
        instance = component;
    }

    public static AppComponent get() {
        return instance;
    }

    public static AppComponent getInstance() {
        return instance;
    }

    /**
     * What the listener-based operations ask: whether an activity is started, what to do when the
     * device is offline (show the no-network dialog), and what a 401 answer does (force the
     * logout).
     */
    public static AppComponent getNavigator() {
        return instance;
    }

    public boolean isActive() {
        return hasPendingRequests();
    }

    public void logout(Context context) {
        showNoNetwork(context);
    }

    public void redirectToLogin(Context context) {
        forceLogout(context);
    }

    public String getUserAgentPrefix() {
        return getApplication().getString(R.string.app_name);
    }

    public String getServerHost() {
        return Uri.parse(getBaseUrl()).getHost();
    }

    public abstract void forceLogout(Context context);

    public abstract String getBaseUrl();

    public abstract String getAppVersion();

    public abstract Application getApplication();

    public abstract String getWebsiteUrl();

    public abstract boolean isDebugMode();

    public abstract boolean hasPendingRequests();

    public abstract void showNoNetwork(Context context);
}
