/*
 * Keeps the app's per-process cache of location, requests, uploads and several tokens and ids,
 * with object files behind location and uploads. Readers call getLocation or loadUploadList, which
 * fill the cache from disk on first use. Writers call the setters and then saveLocation or
 * saveUploadList to persist. Upload files are named by user id, so the user from UserSession must
 * be known whenever uploads are read or saved, which is why clearAll(Context) clears that user
 * last.
 */
package app.persistence;

import android.content.Context;

import com.eldaza.android.stringr.model.entity.MyLocation;
import com.eldaza.android.stringr.model.entity.Request;
import com.eldaza.android.stringr.model.entity.User;

import app.common.UserSession;
import app.logs.StringrLogger;
import app.session.SessionStore;
import app.streaming.StreamingConfig;
import app.util.AppUtils;
import app.util.ObjectFileStorage;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton. Location and uploads are read lazily from object files and written back
 * only by the save methods. Session id, device id and streaming config stay in memory only.
 */
public class SerializationPersistenceManager implements PersistenceManager {

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static SerializationPersistenceManager instance;

    private MyLocation location;
    /**
     * Requests live only in memory and are lost when the process ends.
     */
    private List<Request> requests;
    private List uploads;
    private String sessionId;
    private StreamingConfig streamingConfig;
    private String deviceId;
    /**
     * The Firebase token and app config are also kept in memory only.
     */
    private String firebaseToken;
    private String appConfig;

    // private Constructor to prevent instance creation
    private SerializationPersistenceManager() {
    }

    /**
     * Synchronized so two first calls from different threads cannot create two instances.
     */
    public static synchronized SerializationPersistenceManager getInstance() {
        if (instance == null) {
            instance = new SerializationPersistenceManager();
        }
        return instance;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    // Load the current location from a serialized file
    private void loadLocation(Context context) {
        try {
            this.location = (MyLocation) ObjectFileStorage.readObject(context, "serializationLocation");
        } catch (Exception e) {
            StringrLogger.error("Cannot load myLocation. " + e.getMessage());

            // On failure the cache stays null, so the next getLocation tries the file again.
            this.location = null;
        }
    }

    // Load the Uploads from a serialized file
    private void loadUploads(Context context) {
        try {
            // The file name ends with the current user's id, which keeps each user's uploads
            // apart.
            this.uploads = (List) ObjectFileStorage.readObject(context, "serializationUploads" + getUser(context).getId());
        } catch (Exception e) {
            // An empty list rather than null, so loadUploadList does not retry loading after a
            // failure.
            this.uploads = new ArrayList<>();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so getInstance remains the only way to obtain an instance.
        throw new CloneNotSupportedException();
    }

    @Override
    public void setLocation(MyLocation location) {
        this.location = location;
    }

    @Override
    public synchronized void saveLocation(Context context) throws FileNotFoundException {
        if (this.location == null) {
            // A null location is saved as an empty file.
            ObjectFileStorage.createEmptyFile(context, "serializationLocation");
        } else {
            ObjectFileStorage.writeObject(context, "serializationLocation", this.location);
        }
    }

    @Override
    public MyLocation getLocation(Context context) {
        //load the location if it isn't loaded
        if (this.location == null) {
            loadLocation(context);
        }
        return this.location;
    }

    @Override
    public void replaceRequest(Request request) {
        // If AppUtils finds a request with this id, that object is removed from the cached list;
        // the new request is then appended at the end.
        Request currentRequest = AppUtils.findRequestById(request.getId());
        if (currentRequest != null) {
            getRequests().remove(currentRequest);
        }
        getRequests().add(request);
    }

    @Override
    public void clearAll(Context context) {
        // Nulled before saving, so saveUploadList writes an empty file for the current user.
        requests = null;
        uploads = null;
        if (context != null) {
            try {
                // SessionStore.clear and the save share one try block, so if the clear throws, the
                // empty upload file is not written.
                SessionStore.clear(context);
                // Persist the cleared uploads:
                saveUploadList(context);
            } catch (Exception e) {
                StringrLogger.error("Error! SerializationPersistenceManager.clear: " + e.getMessage());
            }
        }
        if (context != null) {
            // Must come last: saveUploadList above needs the current user id to name the file.
            UserSession.getInstance().clearUser(context);
        }
    }

    @Override
    public void saveRequests(List<Request> requests) {
        // Keeps the caller's list itself, so later changes to it show up here.
        this.requests = requests;
    }

    @Override
    public void clearRequests() {
        this.requests = null;
    }

    @Override
    public synchronized void saveUploadList(Context context) throws FileNotFoundException {
        if (this.uploads == null) {
            // A null upload list is saved as an empty file under the current user's name.
            ObjectFileStorage.createEmptyFile(context, "serializationUploads" + this.getUser(context).getId());
        } else {
            ObjectFileStorage.writeObject(context, "serializationUploads" + this.getUser(context).getId(), this.uploads);
        }
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void setUploadList(List uploads) {
        this.uploads = uploads;
    }

    @Override
    public void setStreamingConfig(StreamingConfig streamingConfig) {
        this.streamingConfig = streamingConfig;
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public StreamingConfig getStreamingConfig() {
        return streamingConfig;
    }

    @Override
    public List<Request> getRequests() {
        // Creates an empty list on demand; callers get the cached list and may add to or remove
        // from it directly.
        if (requests == null) {
            requests = new ArrayList<>();
        }
        return requests;
    }

    @Override
    public User getUser(Context context) {
        return UserSession.getInstance().getUser(context);
    }

    @Override
    public List loadUploadList(Context context) {
        //load the uploads if they aren't loaded
        if (this.uploads == null) {
            loadUploads(context);
        }
        return this.uploads;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void clearAll() {
        // Resets only the two in-memory caches; nothing is written to disk, and the next
        // loadUploadList reads the file again.
        requests = null;
        uploads = null;
    }

    @Override
    public String getFirebaseToken() {
        return firebaseToken;
    }

    @Override
    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    @Override
    public String getAppConfig() {
        return appConfig;
    }

    @Override
    public void setAppConfig(String appConfig) {
        this.appConfig = appConfig;
    }
}
