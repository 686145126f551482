/*
 * Keeps the current User in one eagerly created shared instance. The user is loaded lazily from
 * PersistentProperties, and every change is written back there. setUser, clearUser and
 * updateUserDetails each change the cached value and then persist it.
 */
package app.common;

import android.content.Context;

import com.eldaza.android.stringr.model.entity.User;

import app.persistence.PersistentProperties;

import java.io.IOException;

public class UserSession {
    private static UserSession instance = new UserSession();
    private User user;

    public static UserSession getInstance() {
        return instance;
    }

    public static boolean isLoggedOut(Context context) {
        return getInstance().getUser(context) == null;
    }

    private synchronized void saveUser(Context context) {
        PersistentProperties.getInstance().setUser(context, this.user);
    }

    public synchronized void clearUser(Context context) {
        this.user = null;
        saveUser(context);
    }

    /**
     * A null cache is reloaded on every call, so after clearUser each later read goes back to the
     * store.
     */
    public User getUser(Context context) {
        if (this.user == null) {
            this.user = PersistentProperties.getInstance().getUser(context);
        }
        return this.user;
    }

    public synchronized void setUser(Context context, User user) {
        this.user = user;
        saveUser(context);
    }

    /**
     * If updateDetails throws IOException, the save is skipped and the stored user keeps its old
     * details.
     */
    public void updateUserDetails(Context context, String details) throws IOException {
        getUser(context).updateDetails(details);
        saveUser(context);
    }
}
