package app.operations;

import app.codec.JsonBodyCodec;
import app.network.AsyncOperation;
import app.network.HttpRequest;
import app.network.ServerResult;
import app.persistence.PersistenceManagerProvider;

/**
 * The server's configuration for this app: GET /api/app-config answers {"data": text}, which is
 * kept for the profile screen.
 */
public class GetAppConfigOperation extends AsyncOperation {

    @Override
    protected HttpRequest buildRequest() {
        return HttpRequest.create("/api/app-config").get().withAuth();
    }

    @Override
    public void onRequestSuccess(ServerResult serverResult) {
        PersistenceManagerProvider.getManager().setAppConfig(JsonBodyCodec.decode(serverResult.getResponseBody()));
    }
}
