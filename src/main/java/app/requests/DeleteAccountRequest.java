/*
 * Builds an authenticated POST whose only body field is the given user id.
 */
package app.requests;

import com.google.gson.JsonObject;

import app.network.AsyncOperation;
import app.network.HttpRequest;

/**
 * Deletes the account of the logged-in user: POST /api/users/delete-account {"userId"}.
 */
public class DeleteAccountRequest extends AsyncOperation {
    private final String userId;

    public DeleteAccountRequest(String userId) {
        this.userId = userId;
    }

    @Override
    protected HttpRequest buildRequest() {
        JsonObject body = new JsonObject();
        // Gson escapes the id, so any characters in it stay inside the JSON string.
        body.addProperty("userId", userId);
        return HttpRequest.create("/api/users/delete-account").post().withAuth().withBody(body.toString());
    }
}
