/*
 * Authenticated POST of one named field; the caller picks both the field name and the endpoint, so
 * the same class can serve any single-field update.
 */
package app.requests;

import com.google.gson.JsonObject;

import app.network.AsyncOperation;
import app.network.HttpRequest;

/**
 * Changes one field of the logged-in user: POSTs {paramName: paramValue} to path.
 */
public class UserFieldUpdateRequest extends AsyncOperation {
    private final String paramName;
    private final String paramValue;
    private final String path;

    public UserFieldUpdateRequest(String paramName, String paramValue, String path) {
        this.paramName = paramName;
        this.paramValue = paramValue;
        this.path = path;
    }

    @Override
    protected HttpRequest buildRequest() {
        JsonObject body = new JsonObject();
        // addProperty with a String stores a JSON string; a null value becomes JSON null.
        body.addProperty(paramName, paramValue);
        return HttpRequest.create(path).post().withAuth().withBody(body.toString());
    }
}
