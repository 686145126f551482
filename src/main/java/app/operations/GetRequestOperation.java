package app.operations;

import app.network.AsyncOperation;
import app.network.HttpRequest;

/**
 * An authenticated GET of a path, query included.
 */
public class GetRequestOperation extends AsyncOperation {
    private final String path;

    public GetRequestOperation(String path) {
        this.path = path;
    }

    @Override
    protected HttpRequest buildRequest() {
        return HttpRequest.create(path).get().withAuth();
    }
}
