package app.persistence;

import android.content.Context;

import com.eldaza.android.stringr.model.entity.MyLocation;
import com.eldaza.android.stringr.model.entity.Request;
import com.eldaza.android.stringr.model.entity.User;

import java.io.FileNotFoundException;
import java.util.List;

import app.streaming.StreamingConfig;

/**
 * In-memory app state; methods taking a Context may read from or write to device storage.
 */
public interface PersistenceManager {

    public void setDeviceId(String deviceId);

    public StreamingConfig getStreamingConfig();

    public void setStreamingConfig(StreamingConfig streamingConfig);

    public void setUploadList(List uploads);

    /**
     * Writing can throw FileNotFoundException; callers must handle it.
     */
    public void saveLocation(Context context) throws FileNotFoundException;

    public void setLocation(MyLocation location);

    public void saveRequests(List<Request> requests);

    public void clearRequests();

    public MyLocation getLocation(Context context);

    /**
     * Also drops the stored user, so user-scoped data must be handled first.
     */
    public void clearAll(Context context);

    public void replaceRequest(Request request);

    public String getSessionId();

    public void setSessionId(String sessionId);

    public User getUser(Context context);

    public List loadUploadList(Context context);

    public List<Request> getRequests();

    public void saveUploadList(Context context) throws FileNotFoundException;

    public String getDeviceId();

    /**
     * Drops the cached requests and uploads but keeps the session and the user, so a fresh login
     * can call it after storing them.
     */
    public void clearAll();

    /**
     * The token that signs the chat in to Firebase; null until one is stored.
     */
    public String getFirebaseToken();

    public void setFirebaseToken(String firebaseToken);

    /**
     * The app configuration text the server sends; null until one is stored.
     */
    public String getAppConfig();

    public void setAppConfig(String appConfig);

    public default User getSavedUser(Context context) {
        return getUser(context);
    }

    public default User loadUser(Context context) {
        return getUser(context);
    }

    public default MyLocation getSavedLocation(Context context) {
        return getLocation(context);
    }
}
