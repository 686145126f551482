package app.checkin;

import androidx.fragment.app.FragmentActivity;

import api.ApiCall;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.async.framework.AsyncOperation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.persistence.PersistenceManagerProvider;

/**
 * Asks whether the stream of an earlier check-in is still open for the request: POST
 * /api/live/check {"requestId", "streamName"} answers {"live": true|false}. A closed stream drops
 * the stored streaming config, so going live checks in afresh.
 */
public class LiveCheckTask extends AsyncOperation {
    private final JsonObject body = new JsonObject();

    public LiveCheckTask(FragmentActivity activity, AsyncListener listener, String requestId, String streamName) {
        super(activity, listener);
        body.addProperty("requestId", requestId);
        body.addProperty("streamName", streamName);
    }

    @Override
    protected ApiCall createRequest() {
        return ApiCall.create("/api/live/check").withDefaults().body(body.toString());
    }

    @Override
    protected void processResponse() {
        if (!JsonParser.parseString(response.getBody()).getAsJsonObject().get("live").getAsBoolean()) {
            PersistenceManagerProvider.getManager().setStreamingConfig(null);
        }
    }
}
