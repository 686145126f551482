package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.Request;
import com.eldaza.android.stringr.model.entity.User;

import app.base.AppComponent;
import app.common.DialogHelper;
import app.common.UserSession;
import app.constants.AppConstants;
import app.logs.StringrLogger;
import app.persistence.PersistenceManagerProvider;

public final class AppUtils {

    private AppUtils() {
    }

    public static SharedPreferences getAppPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Looks in the requests last loaded from the server; null when the id is not among them.
     */
    public static Request findRequestById(String id) {
        for (Request request : PersistenceManagerProvider.getManager().getRequests()) {
            if (id.equals(request.getId())) {
                return request;
            }
        }
        return null;
    }

    /**
     * The device language, e.g. "en", which keys the translations of requests and uploads.
     */
    public static String getLanguageCode(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * The string with the app's name in place of its %s.
     */
    public static String getAppNamedString(Context context, int resId) {
        return context.getString(resId, AppConstants.appName);
    }

    public static String formatAppNamedString(Context context, int resId) {
        return String.format(context.getString(resId), AppConstants.appName);
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static void openExternalLink(Activity activity, String name, String url) {
        StringrLogger.info("Open " + name + ": " + url);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            StringrLogger.error("No app opens " + url);
        }
    }

    /**
     * Offers the app settings, where a permission the user refused for good can still be given.
     */
    public static void showLocationPermissionError(Activity activity, String permission) {
        StringrLogger.info("Location permission refused: " + permission);
        new DialogHelper(activity).showCustomDialog(R.string.error_title_no_location_permission,
                activity.getString(R.string.error_message_no_location_permission),
                R.string.permissions_goto_settings, v -> openAppSettings(activity),
                R.string.btn_cancel, null);
    }

    /**
     * Starts the launcher activity afresh, so its menu and first screen follow the session.
     */
    private static void restartApp(Context context, boolean logout, boolean forced) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (logout) {
            intent.putExtra("logout", true);
            intent.putExtra("forceLogout", forced);
        }
        context.startActivity(intent);
    }

    /**
     * Keeps the e-mail for the next login screen and opens the app as a logged-in user.
     */
    public static void completeLogin(Context context) {
        User user = UserSession.getInstance().getUser(context);
        if (user != null && user.getEmail() != null) {
            getAppPreferences(context).edit().putString("e-mail", user.getEmail()).apply();
        }
        restartApp(context, false, false);
    }

    public static void logout(Activity activity) {
        PersistenceManagerProvider.getManager().clearAll(activity);
        restartApp(activity, true, false);
    }

    /**
     * Ends a session the server no longer accepts; the login screen then says so.
     */
    public static void forceLogout(Context context) {
        StringrLogger.info("Forced logout");
        PersistenceManagerProvider.getManager().clearAll(context);
        restartApp(context, true, true);
    }

    public static String getContactingServerMessage(Context context) {
        return String.format(context.getString(R.string.progress_contacting_server), AppComponent.get().getServerHost());
    }

    public static int getBatteryLevelPercent(Activity activity) {
        return activity.getSystemService(BatteryManager.class).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Fills the container with one dot per page, the selected page's dot drawn differently.
     */
    public static void drawDotsWithColors(LinearLayout container, int count, int selected, int selectedDrawable, int otherDrawable) {
        container.removeAllViews();
        int margin = Math.round(4 * container.getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(container.getContext());
            dot.setImageResource(i == selected ? selectedDrawable : otherDrawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            container.addView(dot, params);
        }
    }

    public static Location createLocation(Double lat, Double lng) {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }
}
