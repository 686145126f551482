/*
 * Reads and writes app values in two private SharedPreferences files: a common file for the device
 * id, streamer region, location-permission flags and radius setting, and a user file for the
 * signed-in account. Clearing the user with setUser(null) empties only the user file, so device
 * and region data survive a sign-out. Getters rebuild entity objects from the stored strings and
 * return null or defaults when required keys are missing. Setters write through an editor, some
 * with commit and some with apply.
 */
package app.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldaza.android.stringr.model.entity.LoginType;
import com.eldaza.android.stringr.model.entity.StreamerRegion;
import com.eldaza.android.stringr.model.entity.User;
import com.eldaza.android.stringr.model.entity.UserSettings;

import app.logs.StringrLogger;
import app.text.StringUtils;

public class PersistentProperties {

    /**
     * Returns the eagerly created shared instance; the object holds no fields, so all state lives
     * in the preference files.
     */
    public static synchronized PersistentProperties getInstance() {
        return instance;
    }

    private static final PersistentProperties instance = new PersistentProperties();

    private static SharedPreferences getCommonPreferences(Context context) {
        return context.getSharedPreferences("persistentClassCommon", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getUserPreferences(Context context) {
        return context.getSharedPreferences("persistentClassUser", Context.MODE_PRIVATE);
    }

    public boolean hasAskedForLocationPermission(Context context, String permission) {
        SharedPreferences pf = getCommonPreferences(context);
        // Each permission gets its own key, and a permission never asked about reads as false.
        return pf.getBoolean("persistentPropertyHasAskedForLocationPermission_" + permission, false);
    }

    public String getDeviceId(Context context) {
        SharedPreferences pf = getCommonPreferences(context);
        return pf.getString("persistentPropertyDeviceId", null);
    }

    public StreamerRegion getStreamerRegion(Context context) {
        SharedPreferences pf = getCommonPreferences(context);
        // A region is returned only when both host and region are non-empty; a missing time reads
        // as 0.
        String host = pf.getString("persistentPropertyStreamerRegionHost", null);
        String region = pf.getString("persistentPropertyStreamerRegionRegion", null);
        long date = pf.getLong("persistentPropertyStreamerRegionTime", 0);
        if (StringUtils.isEmpty(host) || StringUtils.isEmpty(region)) {
            return null;
        }
        return new StreamerRegion(region, host, date);
    }

    public User getUser(Context context) {
        SharedPreferences pf = getUserPreferences(context);
        // Keys missing from the file read as null.
        String userId = pf.getString("persistentPropertyUserId", null);
        String password = pf.getString("persistentPropertyUserPassword", null);
        String facebookToken = pf.getString("persistentPropertyUserFacebookToken", null);
        String email = pf.getString("persistentPropertyUserEmail", null);
        String name = pf.getString("persistentPropertyUserName", null);
        String referralCode = pf.getString("persistentPropertyUserReferalCode", null);
        String phoneNumber = pf.getString("persistentPropertyUserPhoneNumber", null);
        String loginType = pf.getString("persistentPropertyUserLoginType", null);

        LoginType loginTypeObj = null;
        // An unknown login type name is logged and left null instead of failing the whole read.
        if (loginType != null && !loginType.isEmpty()) {
            try {
                loginTypeObj = LoginType.valueOf(loginType);
            } catch (Exception e) {
                StringrLogger.errorWithCause("Invalid login type", e);
            }
        }
        // Id and email are required; without either, no user is returned even if other fields are
        // stored.
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(email)) {
            return null;
        }
        User u = new User(userId, email);
        u.setName(name);
        u.setReferralCode(referralCode);
        u.setPhoneNumber(phoneNumber);
        u.setLoginType(loginTypeObj);
        u.setPassword(password);
        u.setFacebookToken(facebookToken);
        return u;
    }

    public UserSettings getUserSettings(Context context) {
        SharedPreferences pf = getCommonPreferences(context);
        UserSettings us = UserSettings.getDefaultSettings();
        // A stored radius of 0 or less, or none at all, keeps the default; for example, a stored 5
        // sets the radius to 5.
        int radius = pf.getInt("persistentPropertyUserSettingsRadius", 0);
        if (radius > 0) {
            us.setRadius(radius);
        }
        return us;
    }

    public void setAskedForLocationPermission(Context context, String permission) {
        SharedPreferences pf = getCommonPreferences(context);
        SharedPreferences.Editor editor = pf.edit();
        editor.putBoolean("persistentPropertyHasAskedForLocationPermission_" + permission, true);
        // apply writes to disk in the background, and later reads in this process already see the
        // new value.
        editor.apply();
    }

    // A null deviceId leaves the stored one unchanged.
    public void setDeviceId(Context context, String deviceId) {
        SharedPreferences pf = getCommonPreferences(context);
        SharedPreferences.Editor editor = pf.edit();
        if (deviceId != null) {
            editor.putString("persistentPropertyDeviceId", deviceId);
        }
        // commit writes synchronously on this thread before returning.
        editor.commit();
    }

    public void setStreamerRegion(Context context, StreamerRegion sr) {
        SharedPreferences pf = getCommonPreferences(context);
        SharedPreferences.Editor editor = pf.edit();
        editor.putString("persistentPropertyStreamerRegionHost", sr.getHost());
        editor.putString("persistentPropertyStreamerRegionRegion", sr.getRegion());
        editor.putLong("persistentPropertyStreamerRegionTime", sr.getDate());
        editor.commit();
    }

    public void setUser(Context context, User u) {
        SharedPreferences pf = getUserPreferences(context);
        SharedPreferences.Editor editor = pf.edit();
        if (u == null) {
            // A null user wipes every key in the user file, including any Facebook token.
            editor.clear();
        } else {
            editor.putString("persistentPropertyUserId", u.getId());
            editor.putString("persistentPropertyUserEmail", u.getEmail());
            editor.putString("persistentPropertyUserName", u.getName());
            editor.putString("persistentPropertyUserReferalCode", u.getReferralCode());
            editor.putString("persistentPropertyUserPhoneNumber", u.getPhoneNumber());
            // The login type is stored by enum name so getUser can parse it back with valueOf.
            editor.putString("persistentPropertyUserLoginType", u.getLoginType() == null ? null : u.getLoginType().name());

            // The password is never kept in this file; a copy an earlier version kept is removed.
            editor.remove("persistentPropertyUserPassword");

            // We only save the facebook token if it was previously given
            if (u.getFacebookToken() != null) {
                // A user without a token therefore leaves whatever token was stored before.
                editor.putString("persistentPropertyUserFacebookToken", u.getFacebookToken());
            }
        }
        editor.commit();
    }

    public void setUserSettings(Context context, UserSettings us) {
        SharedPreferences pf = getCommonPreferences(context);
        SharedPreferences.Editor editor = pf.edit();
        // Radius values of 0 or less are written but read back as the default by getUserSettings.
        editor.putInt("persistentPropertyUserSettingsRadius", us.getRadius());
        editor.apply();
    }
}
