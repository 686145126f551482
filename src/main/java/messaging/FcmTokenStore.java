package messaging;

import android.content.Context;

/**
 * The Firebase Messaging registration token of this device.
 */
public final class FcmTokenStore {

    private FcmTokenStore() {
    }

    /**
     * Returns "" while no token has been stored.
     */
    public static String getToken(Context context) {
        return context.getSharedPreferences("persistentClassFcm", Context.MODE_PRIVATE).getString("persistentPropertyFcmToken", "");
    }

    public static void saveToken(Context context, String token) {
        context.getSharedPreferences("persistentClassFcm", Context.MODE_PRIVATE).edit().putString("persistentPropertyFcmToken", token).apply();
    }
}
