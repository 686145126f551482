package app.checkin;

import androidx.fragment.app.FragmentActivity;

import api.ApiCall;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.async.framework.AsyncOperation;
import com.eldaza.android.stringr.model.entity.MyLocation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.persistence.PersistenceManager;
import app.persistence.PersistenceManagerProvider;
import app.streaming.StreamingConfig;

/**
 * Checks the user in for a live stream: POST /api/live/check-in {"username", "email", "pubKey",
 * "privKey", "latitude", "longitude", "phoneId"} answers {"streamingConfig": {...},
 * "firebaseToken"}. Both are stored (PersistenceManager) before the listener hears of success:
 * the streaming screen reads the config, the chat signs in with the token.
 */
public class CheckInTask extends AsyncOperation {
    private final JsonObject body = new JsonObject();

    public CheckInTask(FragmentActivity activity, AsyncListener listener, String username, String email,
                       String pubKey, String privKey, MyLocation location, String phoneId) {
        super(activity, listener);
        body.addProperty("username", username);
        body.addProperty("email", email);
        body.addProperty("pubKey", pubKey);
        body.addProperty("privKey", privKey);
        body.addProperty("latitude", location.getLat());
        body.addProperty("longitude", location.getLng());
        body.addProperty("phoneId", phoneId);
    }

    @Override
    protected ApiCall createRequest() {
        return ApiCall.create("/api/live/check-in").withDefaults().body(body.toString());
    }

    @Override
    protected void processResponse() {
        JsonObject answer = JsonParser.parseString(response.getBody()).getAsJsonObject();
        PersistenceManager manager = PersistenceManagerProvider.getManager();
        manager.setStreamingConfig(new Gson().fromJson(answer.get("streamingConfig"), StreamingConfig.class));
        manager.setFirebaseToken(answer.get("firebaseToken").getAsString());
    }
}
