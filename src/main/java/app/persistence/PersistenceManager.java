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

    public StreamingConfig getRequestListener();

    public void setRequestListener(StreamingConfig requestListener);

    public void setUploads(List uploads);

    /**
     * Writing can throw FileNotFoundException; callers must handle it.
     */
    public void saveLocation(Context context) throws FileNotFoundException;

    public void setLocation(MyLocation location);

    public void setRequests(List<Request> requests);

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

    public List getUploads(Context context);

    public List<Request> getRequests();

    public void saveUploads(Context context) throws FileNotFoundException;

    public String getDeviceId();

}
