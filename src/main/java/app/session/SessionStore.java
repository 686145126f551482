package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.auth.AuthToken;
import app.logs.StringrLogger;

/**
 * The store of the login session, kept in its own preference file.
 */
public final class SessionStore {

    private static final String KEY_SESSION = "persistentPropertySession";

    private SessionStore() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("persistentClassSession", Context.MODE_PRIVATE);
    }

    public static void saveSession(Context context, AuthToken token) {
        getPreferences(context).edit().putString(KEY_SESSION, token.toJson()).commit();
    }

    /**
     * The stored session, or null when there is none or it cannot be read.
     */
    public static AuthToken loadSession(Context context) {
        String json = getPreferences(context).getString(KEY_SESSION, null);
        if (json == null) {
            return null;
        }
        try {
            return new AuthToken(json);
        } catch (RuntimeException e) {
            StringrLogger.errorWithCause("Cannot read the stored session", e);
            return null;
        }
    }

    public static void clear(Context context) {
        getPreferences(context).edit().remove(KEY_SESSION).commit();
    }
}
