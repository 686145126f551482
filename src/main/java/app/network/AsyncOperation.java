package app.network;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.auth.AuthToken;
import app.callbacks.ResultCallback;
import app.common.ConnectivityChecker;
import app.logs.StringrLogger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.eldaza.android.stringr.application.MyApplication;
import com.eldaza.android.stringr.model.async.framework.StringCallback;
import com.eldaza.android.stringr.model.async.framework.SuccessCallback;

import captcha.CaptchaManager;

import concurrency.AppExecutors;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Flow: execute posts loading and then, on a background thread, calls startRequest, executeWithCallback,
 * executeAsync and sendRequest. sendRequest calls getTokenIfNeeded, which leads to
 * onSessionToken and CaptchaManager.requestToken. onRecaptchaToken then runs executeRequest,
 * and the callback ends in onResponse, which posts to result. Every failure branch instead reports
 * through the same callback with an errorResult.
 */
public abstract class AsyncOperation {
    protected HttpRequest request;
    /**
     * A single stream per operation, returned by every execute call, so repeated runs post to the
     * same observers.
     */
    protected final MutableLiveData<ServerResult> result = new MutableLiveData<>();

    protected final TokenRepository tokenRepository;

    public AsyncOperation() {
        this(new TokenRepository());
    }

    public AsyncOperation(TokenRepository tokenRepository) {
        this.tokenRepository = tokenRepository;
    }

    // reads the top-level "code" field of the JSON response body
    private static String extractCode(ServerResult serverResult) {
        if (serverResult.getResponseBody() == null) return null;

        try {
            String json = serverResult.getResponseBody();
            JsonReader jsonStreamReader = new JsonReader(new StringReader(json));
            String code = null;
            jsonStreamReader.beginObject();
            // Only a top-level name equal to "code" is kept. If it repeats, the last value wins.
            // Any IOException, or a body that is not a JSON object, yields null rather than failing
            // the request.
            while (jsonStreamReader.hasNext()) {
                String name = jsonStreamReader.nextName();
                if (name.equals("code")) {
                    code = jsonStreamReader.nextString();
                } else {
                    jsonStreamReader.skipValue();
                }
            }
            jsonStreamReader.endObject();
            jsonStreamReader.close();
            return code;
        } catch (IOException | IllegalStateException e) {
            return null;
        }
    }

    // reads the top-level "message" field of the JSON response body
    private static String extractMessage(ServerResult serverResult) {
        if (serverResult.getResponseBody() == null) return null;

        try {
            String json = serverResult.getResponseBody();
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            String message = null;
            jsonReader.beginObject();
            // Same scan as extractCode, keyed on "message". The last occurrence wins, and an
            // IOException yields null.
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("message")) {
                    message = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            jsonReader.close();
            return message;
        } catch (IOException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * A null body becomes a new object holding only token and sitekey. A non-null body must parse
     * as a JSON object, else Gson throws. addProperty replaces existing keys, so {"a":1} becomes
     * {"a":1,"token":…,"sitekey":…}.
     */
    private String buildTokenBody(String body, String token, String siteKey) {
        if (body == null) {
            // build the body using the recaptcha token
            try {
                StringWriter writer = new StringWriter();
                JsonWriter jsonWriter = new JsonWriter(writer);
                jsonWriter.beginObject();
                jsonWriter.name("token").value(token);
                jsonWriter.name("sitekey").value(siteKey);
                jsonWriter.endObject();
                jsonWriter.close();
                return writer.toString();
            } catch (IOException e) {
                // should not happen writing to memory
                return null;
            }
        } else {
            JsonObject jsonBody = JsonParser.parseString(body).getAsJsonObject();
            jsonBody.addProperty("token", token);
            jsonBody.addProperty("sitekey", CaptchaManager.getSiteKey());
            return jsonBody.toString();
        }
    }

    protected abstract HttpRequest buildRequest() throws IOException;

    private ServerResult executeRequest() {
        try {
            // Runs synchronously on the calling thread, which is the background executor when the
            // operation was started through execute.
            ServerResult serverResult = new HttpRequestExecutor(request).execute();
            if (serverResult.isHttpFailure()) {
                fillErrorDetails(serverResult);
            }
            return serverResult;
        } catch (IOException e) {
            // I/O failures become a local error with status 0 and code "error_call_server".
            return errorResult("error_call_server", e.getMessage());
        }
    }

    private boolean isNetworkAvailable(Context context) {
        return ConnectivityChecker.isConnected(context);
    }

    private void onRecaptchaToken(final ResultCallback callback, String recaptchaToken) {
        // The token is merged into the body before sending. A null token leaves the body
        // unchanged.
        addToken(recaptchaToken);
        ServerResult serverResult = executeRequest();
        logResponse(serverResult);
        callback.onResult(serverResult);
    }

    private void onRecaptchaError(ResultCallback callback, String message) {
        // reported with its own error code so observers can handle recaptcha failures separately
        callback.onResult(errorResult("error_recaptcha_communication_error", message));
    }

    private void onSessionToken(final ResultCallback callback, AuthToken sessionToken) {
        // The token from getTokenIfNeeded becomes the request's auth token, which
        // HttpRequestExecutor uses for the Bearer header when withAuth was set.
        request.setAuthToken(sessionToken);
        CaptchaManager.requestToken(
                request.getEndpoint(),
                token -> onRecaptchaToken(callback, (String) token),
                message -> onRecaptchaError(callback, message));
    }

    private void onAuthError(ResultCallback callback, String message) {
        // reported as "401" so observers treat it as unauthorized
        callback.onResult(errorResult("401", message));
    }

    private void sendRequest(final ResultCallback callback, Void v) {
        try {
            // buildRequest runs on every send, not in the constructor, and replaces the previous
            // request.
            request = buildRequest();
            StringrLogger.info(request.toShortString());
            tokenRepository.getTokenIfNeeded(
                    request,
                    MyApplication.getInstance(),
                    sessionToken -> onSessionToken(callback, (AuthToken) sessionToken),
                    message -> onAuthError(callback, message));
        } catch (IOException e) {
            StringrLogger.error("Error: AsyncOperation.setUpRequest: " + e.getMessage());
            callback.onResult(errorResult("error_set_up_request", e.getMessage()));
        }
    }

    private void onRecaptchaFailure(ResultCallback callback, String message) {
        // The failure message is used as the error code, with an empty message.
        callback.onResult(errorResult(message, ""));
    }

    private void onResponse(ServerResult serverResult) {
        if (serverResult.isSuccess()) {
            onRequestSuccess(serverResult);
        } else {
            onRequestFailure(serverResult);
        }

        // The success or failure hook runs before the result is posted, so observers see any
        // changes the hook made.
        result.postValue(serverResult);
    }

    private void startRequest() {
        executeWithCallback(serverResult -> onResponse((ServerResult) serverResult));
    }

    private void logResponse(ServerResult serverResult) {
        if (serverResult.isError()) {
            if (request != null) {
                StringrLogger.error(request.toDebugString());
            }
            StringrLogger.error(serverResult.toFullString());
        } else {
            StringrLogger.info(serverResult.toShortString());
        }
    }

    private ServerResult errorResult(String code, String message) {
        // Status 0 marks results generated locally rather than received from the server. Each one
        // is logged here when created.
        ServerResult serverResult = ServerResult.ofError(0, code, message);
        logResponse(serverResult);
        return serverResult;
    }

    protected void fillErrorDetails(ServerResult serverResult) {
        String code = extractCode(serverResult);
        String message = extractMessage(serverResult);
        // A code of "auth.expired" becomes "server_error_code_auth_expired", a name that
        // showErrorMessage looks up as a string resource. A null code stays null.
        serverResult.setErrorCode(code != null
                ? ("server_error_code_" + code.replace(".", "_"))
                : code);
        serverResult.setErrorMessage(message);
    }

    protected void addToken(String token) {
        if (token == null) return;
        // build a new body using the new information
        String newBody = buildTokenBody(request.getBody(), token, CaptchaManager.getSiteKey());
        request.setBody(newBody);
    }

    protected void executeAsync(final SuccessCallback successCallback, StringCallback errorCallback) {
        // By default this succeeds immediately. An override can call errorCallback with a code
        // instead, which onRecaptchaFailure then reports.
        successCallback.onSuccess(null);
    }

    public void executeWithCallback(ResultCallback callback) {
        executeAsync(aVoid -> sendRequest(callback, (Void) aVoid), errorMessage -> onRecaptchaFailure(callback, errorMessage));
    }

    public LiveData execute(Context context) {
        // Without a network the error is posted synchronously and nothing is scheduled, so no
        // loading state precedes it.
        if (!isNetworkAvailable(context)) {
            ServerResult serverResult = errorResult("error_no_network", null);
            result.postValue(serverResult);
            return result;
        }

        // Loading is posted before the background task starts, so observers show progress before
        // any result arrives.
        result.postValue(ServerResult.loading());

        AppExecutors
            .INSTANCE
            .background()
            .execute(() -> startRequest());

        return result;
    }

    public void onRequestFailure(ServerResult serverResult) {
    }

    public void onRequestSuccess(ServerResult serverResult) {
    }
}
