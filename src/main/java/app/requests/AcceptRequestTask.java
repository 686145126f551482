/*
 * Turns a request id and an accept flag into a JSON POST; the parent AsyncOperation, built from
 * the activity and listener, runs the call created here.
 */
package app.requests;

import androidx.fragment.app.FragmentActivity;

import api.ApiCall;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.async.framework.AsyncOperation;
import com.google.gson.JsonObject;

/**
 * Accepts a request for the logged-in user, or withdraws the acceptance: POST
 * /api/requests/accept {"requestId", "accept"}.
 */
public class AcceptRequestTask extends AsyncOperation {
    private final String requestId;
    private final boolean accept;

    public AcceptRequestTask(FragmentActivity activity, AsyncListener listener, String requestId, boolean accept) {
        super(activity, listener);
        this.requestId = requestId;
        this.accept = accept;
    }

    @Override
    protected ApiCall createRequest() {
        JsonObject body = new JsonObject();
        body.addProperty("requestId", requestId);
        body.addProperty("accept", accept);
        // toString gives the JSON text, so accept goes out as a JSON boolean rather than as a
        // quoted string.
        return ApiCall.create("/api/requests/accept").withDefaults().body(body.toString());
    }
}
