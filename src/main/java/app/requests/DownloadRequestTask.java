package app.requests;

import android.content.Context;

import api.ApiCall;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.async.framework.AsyncOperation;
import com.eldaza.android.stringr.model.entity.Request;

import java.io.IOException;

import app.persistence.PersistenceManagerProvider;

/**
 * Downloads one request: GET /api/requests/details?id=.. answers the request object that
 * Request.requestFromJson reads. Before the listener hears of success, the request replaces its
 * cached copy (or joins the cache), where AppUtils.findRequestById finds it.
 */
public class DownloadRequestTask extends AsyncOperation {
    private final String requestId;

    public DownloadRequestTask(Context context, AsyncListener listener, String requestId) {
        super(context, listener);
        this.requestId = requestId;
    }

    @Override
    protected ApiCall createRequest() {
        return ApiCall.create("/api/requests/details?id=" + android.net.Uri.encode(requestId));
    }

    @Override
    protected void processResponse() throws IOException {
        Request request = Request.requestFromJson(response.getBody(),
                PersistenceManagerProvider.getManager().getUser(context));
        if (request == null) {
            throw new IOException("The request " + requestId + " is incomplete.");
        }
        PersistenceManagerProvider.getManager().replaceRequest(request);
    }
}
