package app.network;

import android.content.Context;

import com.eldaza.android.stringr.model.async.framework.StringCallback;
import com.eldaza.android.stringr.model.async.framework.SuccessCallback;

import app.auth.AuthToken;
import app.logs.StringrLogger;
import app.session.SessionStore;

/**
 * Hands an operation the stored session token when its request needs one, refreshing an expired
 * token first. Without a usable session it reports an error, which the operation turns into a
 * 401 and the observers into a logout.
 */
public class TokenRepository {

    public void getTokenIfNeeded(HttpRequest request, Context context, SuccessCallback onToken, StringCallback onError) {
        if (!request.isAuthenticated()) {
            onToken.onSuccess(null);
            return;
        }
        AuthToken token = SessionStore.loadSession(context);
        if (token == null) {
            onError.onResult("No session");
        } else if (!token.isExpired()) {
            onToken.onSuccess(token);
        } else {
            new RefreshTokenOperation(token).executeWithCallback(result -> onRefreshed(context, (ServerResult) result, onToken, onError));
        }
    }

    private void onRefreshed(Context context, ServerResult result, SuccessCallback onToken, StringCallback onError) {
        if (!result.isSuccess()) {
            onError.onResult("The session could not be refreshed: " + result.toShortString());
            return;
        }
        try {
            AuthToken token = new AuthToken(result.getResponseBody());
            SessionStore.saveSession(context, token);
            StringrLogger.info("Session refreshed");
            onToken.onSuccess(token);
        } catch (RuntimeException e) {
            onError.onResult("Unreadable refreshed session: " + e.getMessage());
        }
    }
}
