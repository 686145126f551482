/*
 * Implements AppComponent by passing each call on to shared app-wide sources. AppConfig supplies
 * the base URL, version and website URL, and AppConstants the debug flag. The MyApplication
 * instance gives the Application and its started-activity state, AppUtils the logout, and a
 * DialogHelper the no-network dialog. It keeps no state, so each call reads the current value.
 */
package app.core;

import android.app.Application;
import android.content.Context;

import com.eldaza.android.stringr.application.MyApplication;

import app.common.DialogHelper;
import app.constants.AppConstants;
import app.util.AppUtils;
import app.base.AppComponent;

public class AppDelegate extends AppComponent {
    @Override
    public void forceLogout(Context context) {
        // Every call forces a logout with the given context.
        AppUtils.forceLogout(context);
    }

    @Override
    public String getBaseUrl() {
        // Any override or debug and dev-server choice made in AppConfig applies here too.
        return AppConfig.getBaseUrl();
    }

    @Override
    public String getAppVersion() {
        return AppConfig.getVersionName();
    }

    @Override
    public Application getApplication() {
        return MyApplication.getInstance();
    }

    @Override
    public String getWebsiteUrl() {
        return AppConfig.getWebsiteUrl();
    }

    @Override
    public boolean isDebugMode() {
        return AppConstants.debugMode;
    }

    @Override
    public boolean hasPendingRequests() {
        return MyApplication.getInstance().hasStartedActivity();
    }

    @Override
    public void showNoNetwork(Context context) {
        new DialogHelper(context).showNoNetwork();
    }
}
