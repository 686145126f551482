/*
 * Forwards app log events to Firebase Crashlytics. Errors become recorded non-fatal exceptions and
 * messages become log lines. Build settings and the signed-in user become custom keys attached to
 * later crash reports. Callers share one instance, handed out by getInstance.
 */
package app.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.eldaza.android.stringr.model.entity.User;

import app.logs.LogListener;
import app.logs.StringrLogger;
import app.codec.JsonBodyCodec;

import java.io.IOException;

public class CrashReporter implements LogListener
{
    private static CrashReporter instance = null;

    /**
     * Synchronized so that two threads calling it for the first time cannot each create an
     * instance.
     */
    public static synchronized CrashReporter getInstance() {
        if ( null == instance ) {
            instance = new CrashReporter();
        }
        return instance;
    }

    @Override
    public void onError(Throwable error) {
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    @Override
    public void onMessage(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public void reportBuildConfig()
    {
        // A failed dump is only logged, so the caller continues without the BuildConfig key.
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("BuildConfig", JsonBodyCodec.dumpBuildConfig());
        }
        catch (IOException e) {
            StringrLogger.errorWithCause("Cannot write BuildConfig in MyApplication.onCreate", e);
        }
    }

    public void setUserInfo(User user)
    {
        FirebaseCrashlytics crashInstance = FirebaseCrashlytics.getInstance();
        crashInstance.setCustomKey("userId", user.getId());
        crashInstance.setCustomKey("userEmail", user.getEmail());
        crashInstance.setCustomKey("userName", user.getName());
    }
}
