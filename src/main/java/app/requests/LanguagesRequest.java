package app.requests;

import app.network.AsyncOperation;
import app.network.HttpRequest;

/**
 * The languages a user may prefer: GET /api/languages answers {"languages": [{"_id", "name"}]}.
 */
public class LanguagesRequest extends AsyncOperation {

    @Override
    protected HttpRequest buildRequest() {
        return HttpRequest.create("/api/languages").get().withAuth();
    }
}
