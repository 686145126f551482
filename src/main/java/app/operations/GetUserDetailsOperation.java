package app.operations;

import android.content.Context;

import app.network.AsyncOperation;
import app.network.HttpRequest;

/**
 * The logged-in user's details: GET /api/users/me answers the fields User.updateDetails reads.
 */
public class GetUserDetailsOperation extends AsyncOperation {

    public GetUserDetailsOperation(Context context) {
    }

    @Override
    protected HttpRequest buildRequest() {
        return HttpRequest.create("/api/users/me").get().withAuth();
    }
}
