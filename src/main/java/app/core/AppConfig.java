package app.core;

import android.content.Context;

import com.eldaza.android.stringr.R;

import app.constants.AppConstants;

public abstract class AppConfig
{
    public static String getEnvironment() {
        return AppConstants.appName;
    }

    public static String getVersionName()
    {
        return "2.14.4";
    }

    public static String getEnvironmentName(Context context)
    {
        return context.getString(R.string.environment_name);
    }

    public static String getForgotPasswordUrl() {
        // Both the host and the path depend on debug mode.
        return getBaseUrl() + (AppConstants.debugMode ? "/auth/forgot-password" : "/reset");
    }

    public static String getPackageName()
    {
        return "com.example.android.clipapp";
    }

    public static String getWebsiteUrl(){
        return "https://www.clipapp.example";
    }

    /**
     * Debug mode picks the partner hosts, otherwise the clip hosts. isDevServer picks the dev host
     * within each. Release without the dev server falls back to getWebsiteUrl. The system property
     * stringr.baseUrl, when set, points the app at another server, e.g. a stand-in on this machine.
     */
    public static String getBaseUrl() {
        String override = System.getProperty("stringr.baseUrl");
        if (override != null) {
            return override;
        }
        if (AppConstants.debugMode) {
            if (isDevServer()) {
                return "https://dev.partnerapp.example";
            }
            else {
                return "https://home.partnerapp.example";
            }
        }

        if (isDevServer()) {
            return "https://dev.clipapp.example";
        }

        return getWebsiteUrl();
    }

    public static Boolean isStaging() {
        return Boolean.FALSE;
    }

    public static Boolean isDevServer() {
        return Boolean.FALSE;
    }

    /**
     * MenuItem drops the last menu entry whenever this is false. It follows isStaging, which is
     * fixed at false.
     */
    public static Boolean isLogsMenuEnabled() {
        return isStaging();
    }
}
