package requests;

import app.network.AsyncOperation;
import app.network.HttpRequest;

/**
 * The user's upload transactions: GET /api/videos answers {"videos": [...]}, the form that
 * UploadTransaction.transactionListFromJson reads. The request carries the stored session (the
 * token the caller read, refreshed first when it has expired).
 */
public class TransactionListRequest extends AsyncOperation {

    public TransactionListRequest(String token) {
    }

    @Override
    protected HttpRequest buildRequest() {
        return HttpRequest.create("/api/videos").get().withAuth();
    }
}
