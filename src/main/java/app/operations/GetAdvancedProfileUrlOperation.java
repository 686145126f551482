package app.operations;

import app.network.AsyncOperation;
import app.network.HttpRequest;

/**
 * The user's advanced profile survey link: GET /api/survey/url answers {"data": url}, whose
 * "hash" query parameter names the survey.
 */
public class GetAdvancedProfileUrlOperation extends AsyncOperation {

    @Override
    protected HttpRequest buildRequest() {
        return HttpRequest.create("/api/survey/url").get().withAuth();
    }
}
