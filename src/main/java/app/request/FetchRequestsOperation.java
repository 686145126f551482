package app.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.network.AsyncOperation;
import app.network.HttpRequest;

/**
 * The requests near a place: GET /api/requests?lat=..&lng=.. answers the JSON array that
 * Request.requestListFromJson reads, every user's responses included.
 */
public class FetchRequestsOperation extends AsyncOperation {
    private final String lat;
    private final String lng;

    public FetchRequestsOperation(Context context, String lat, String lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    protected HttpRequest buildRequest() {
        Map<String, String> params = new HashMap<>();
        params.put("lat", lat);
        params.put("lng", lng);
        return HttpRequest.create("/api/requests").getWithParams(params);
    }
}
