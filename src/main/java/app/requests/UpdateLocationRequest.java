package app.requests;

import com.google.gson.Gson;

import java.util.Map;

import app.network.AsyncOperation;
import app.network.HttpRequest;

/**
 * Changes the user's location: POSTs the picked place's fields (location, latitude, longitude,
 * country, zip, state, city) to /api/users/change-location.
 */
public class UpdateLocationRequest extends AsyncOperation {
    private final Map locationData;

    public UpdateLocationRequest(Map locationData) {
        this.locationData = locationData;
    }

    @Override
    protected HttpRequest buildRequest() {
        return HttpRequest.create("/api/users/change-location").post().withAuth().withBody(new Gson().toJson(locationData));
    }
}
