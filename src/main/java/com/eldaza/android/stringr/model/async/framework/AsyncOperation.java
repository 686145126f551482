/*
 * Base class for one server call: subclasses build an ApiCall in createRequest, and this class
 * sends it and routes the result to an AsyncListener. executeInBackground checks connectivity and
 * calls onPreExecute on the calling thread. It then runs setUpRequest on the background executor,
 * which builds the request, fetches a captcha token, adds the token to the body and calls the
 * server. The completion posts handleResponse to the main thread. handleResponse fires always and
 * then dispatches on the success flag and status code to the success or error handlers. The
 * request and response fields are written by whichever thread runs setUpRequest and read later by
 * handleResponse.
 */
package com.eldaza.android.stringr.model.async.framework;

import android.content.Context;

import api.ApiRequest;
import api.ApiResult;
import api.ApiCall;

import captcha.CaptchaManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import app.base.AppComponent;

import concurrency.AppExecutors;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;

import app.logs.StringrLogger;

import app.common.ConnectivityChecker;
import app.common.StringIds;

public abstract class AsyncOperation {

    /**
     * Shared by every operation; it starts at 0, so the first stale-session check passes the
     * five-second test.
     */
    private static long lastSessionCheck = 0;

    protected final Context context;
    protected AsyncListener listener;
    protected ApiCall request;
    protected ApiResult response;

    public AsyncOperation(Context context, AsyncListener listener) {
        this.context = context;
        // A null listener becomes a no-op, so later calls never check for null.
        this.listener = listener == null ? new NoOpAsyncListener() : listener;
    }

    /**
     * Reads the body as one top-level JSON object and returns its "code" string, or null when that
     * key is absent; if the key repeats, the last value wins.
     */
    private static String extractErrorCode(String body) throws IOException {
        String errorCode = null;
        JsonReader json = new JsonReader(new StringReader(body));
        json.beginObject();
        while (json.hasNext()) {
            String key = json.nextName();
            if (key.equals("code")) {
                errorCode = json.nextString();
            } else {
                json.skipValue();
            }
        }
        json.endObject();
        json.close();

        return errorCode;
    }

    /**
     * Same walk as extractErrorCode, but returns the "message" value.
     */
    private static String extractErrorMessage(String body) throws IOException {
        String errorMessage = null;
        JsonReader json = new JsonReader(new StringReader(body));
        json.beginObject();
        while (json.hasNext()) {
            String key = json.nextName();
            if (key.equals("message")) {
                errorMessage = json.nextString();
            } else {
                json.skipValue();
            }
        }
        json.endObject();
        json.close();

        return errorMessage;
    }

    // Adds the captcha token and site key to the request body, creating a new JSON body if there is none.
    private String buildCaptchaBody(String existing, String token, String siteKey) {
        if (existing == null) {
            try {
                StringWriter writer = new StringWriter();
                JsonWriter out = new JsonWriter(writer);
                out.beginObject();
                out.name("token").value(token);
                out.name("sitekey").value(siteKey);
                out.endObject();
                out.close();

                return writer.toString();
            } catch (IOException e) {
                // A writer failure yields a null body, which attachCaptchaToken then sets on the
                // request.
                return null;
            }
        } else {
            // The existing body must be a JSON object; addProperty replaces any token or sitekey
            // already in it.
            JsonObject json = new JsonParser().parse(existing).getAsJsonObject();
            json.addProperty("token", token);
            json.addProperty("sitekey", CaptchaManager.getSiteKey());
            return json.toString();
        }
    }

    private boolean isNetworkAvailable() {
        return ConnectivityChecker.isConnected(context);
    }

    /**
     * handleResponse drives listener callbacks that touch the UI, so it is posted to the main
     * thread executor.
     */
    private void handleResponseOnMainThread() {
        AppExecutors.INSTANCE.mainThread().execute(this::handleResponse);
    }

    private void setUpAndSend() {
        setUpRequest(this::handleResponseOnMainThread);
    }

    /**
     * Runs inside the captcha success callback: the token goes into the body first, then the
     * server is called synchronously on that same thread, then the completion fires.
     */
    private void onTokenReceived(CompletionListener onRequestReady, String token) {
        attachCaptchaToken(token);
        response = callServer();
        onRequestReady.onComplete();
    }

    private void onTokenError(CompletionListener onRequestReady, String errorMessage) {
        // handleFailedResult matches this code and sends it to handleCommunicationError, which
        // shows the captcha error message.
        response = ApiResult.withCode("recaptchaCommunicationError", errorMessage);
        onRequestReady.onComplete();
    }

    /**
     * always fires before the null checks, so listener clean-up still runs when there is no
     * context or no response. For a successful result, 204 goes to handleSuccess and 404 goes
     * through handleErrorStatus to handleNotFound; an unsuccessful result goes to
     * handleFailedResult whatever its status.
     */
    public void handleResponse() {
        listener.always();
        if (context == null) return;
        if (response == null) return;

        if (!response.isSuccess()) {
            handleFailedResult();
            return;
        }

        StringrLogger.info("ResponseStatusCode: " + response.getStatusCode());
        if (response.getStatusCode() >= 300) {
            handleErrorStatus();
        } else {
            handleSuccess();
        }
    }

    /**
     * Returning null or throwing IOException makes setUpRequest store a failed response instead of
     * calling the server.
     */
    protected abstract ApiCall createRequest() throws IOException;

    /**
     * The old listener gets always() before it is replaced, so a ProgressDialogListener can
     * dismiss its dialog; a null argument installs a no-op listener.
     */
    public void setListener(AsyncListener listener) {
        if (this.listener != null) {
            this.listener.always();
        }
        if (listener == null) {
            this.listener = new NoOpAsyncListener();
        } else {
            this.listener = listener;
        }
    }

    protected void clearCredentials() {
        AppComponent.getNavigator().logout(context);
    }

    protected void notifyPreExecute() {
        listener.onPreExecute();
    }

    protected void attachCaptchaToken(String token) {
        if (token == null) return;
        String body = buildCaptchaBody(request.getBody(), token, CaptchaManager.getSiteKey());
        request.setBody(body);
    }

    /**
     * Blocks the calling thread until ApiRequest returns. A SecurityException becomes a result
     * with code "401", which handleFailedResult sends to handleUnauthorized; an IOException
     * becomes a failed result carrying the exception message.
     */
    protected ApiResult callServer() {
        try {
            return new ApiRequest(
                    context,
                    request)
                    .execute();
        } catch (com.eldaza.android.stringr.model.exception.SecurityException e) {
            StringrLogger.errorWithCause("AsyncOperation.callServer(): SecurityException: ", e);
            return ApiResult.withCode("401", e.getMessage());
        } catch (IOException e) {
            StringrLogger.error("Error: AsyncOperation.callServer: IOException: " + e.getMessage());
            return new ApiResult(false, e.getMessage());
        }
    }

    /**
     * processResponse runs before either listener callback. An exception from it, or from the
     * callbacks, turns into notifyError, even if onSuccess() has already run.
     */
    protected void handleSuccess() {
        try {
            processResponse();
            listener.onSuccess();
            listener.onSuccess(response);
        } catch (Exception ex) {
            notifyError("Error while handling the response from the server: " + ex.getMessage());
        }
    }

    /**
     * Hook for subclasses to parse or store the response; it does nothing by default, and anything
     * it throws becomes an error notification.
     */
    protected void processResponse() throws Exception {
    }

    /**
     * Entry point for the normal asynchronous path; exceptions thrown here are only logged.
     */
    public void executeInBackground() {
        try {
            if (!isNetworkAvailable()) {
                StringrLogger.info("no internet connection");

                // When offline and the navigator is active, credentials are cleared, at most once
                // every five seconds.
                if (AppComponent.getNavigator().isActive()) {
                    refreshSessionIfStale();
                }

                // always fires even though onPreExecute never ran; ProgressDialogListener handles
                // this because its dialog is still null.
                listener.always();
                return;
            }

            // Called on the caller's thread, before the work is queued.
            notifyPreExecute();

            AppExecutors.INSTANCE.background().execute(this::setUpAndSend);
        } catch (Exception ex) {
            StringrLogger.errorWithCause("AsyncOperation crashed.", ex);
        }
    }

    /**
     * Each path ends in one onComplete call: the request-null and IOException paths call it
     * directly, and the captcha paths call it from inside their callbacks.
     */
    public void setUpRequest(CompletionListener onRequestReady) {
        try {
            request = createRequest();
            if (request == null) {
                StringrLogger.error("Request is null.");
                response = new ApiResult(false, "Request is null.");
                onRequestReady.onComplete();
                return;
            }

            StringrLogger.info("Call " + request.describe());
        } catch (IOException e) {
            StringrLogger.error("Error: AsyncOperation.setUpRequest: " + e.getMessage());
            response = new ApiResult(false, e.getMessage());
            onRequestReady.onComplete();
            return;
        }

        // The token callback's value is cast to String, and the server call happens inside that
        // callback.
        CaptchaManager.requestToken(
                request.getUrl(),
                (token) -> onTokenReceived(onRequestReady, (String) token),
                (error) -> onTokenError(onRequestReady, error)
        );
    }

    /**
     * Runs the same setup but without posting to the main thread, so handleResponse runs on
     * whatever thread calls the completion.
     */
    public void executeSimple() {
        setUpRequest(this::handleResponse);
    }

    /**
     * For the body {"code":"user.exists","message":"Taken"}, the key becomes
     * error_code_user_exists. If that string resource exists, its text replaces the message on the
     * response. If the lookup fails, the exception is caught and "Taken" is kept, or the code
     * itself is used when there is no message. Any parse failure falls back to the generic
     * unknown-error string.
     */
    protected void handleBadRequest() {
        String errorMessage = null;
        String errorCode;

        try {
            errorMessage = extractErrorMessage(response.getBody());
            errorCode = extractErrorCode(response.getBody());
            if (errorCode != null) {
                // Prefer a localized message for the server's error code when one exists.
                try {
                    // Android resource names cannot contain dots, so they become underscores.
                    String errorKey = "error_code_" + errorCode.replace(".", "_");
                    // The code is stored before the lookup, so it stays on the response even if
                    // the lookup throws.
                    response.setErrorCode(errorCode);

                    int resourceId = context.getResources().getIdentifier(
                            errorKey, "string", context.getPackageName()
                    );

                    errorMessage = context.getString(resourceId);
                    response.setMessage(errorMessage);
                } catch (Exception e) {
                    if (errorMessage == null) {
                        errorMessage = errorCode;
                    }
                }
            }
        } catch (Exception e) {
            errorMessage = context.getString(StringIds.error_unknown);
        }
        notifyError(errorMessage);
    }

    protected void handleUnauthorized() {
        AppComponent.getNavigator().redirectToLogin(context);
    }

    protected void handleForbidden() {
        notifyError(context.getString(StringIds.server_status_403));
    }

    protected void handleNotFound() {
        notifyError(context.getString(StringIds.server_status_404) + ": " + request.getPath());
    }

    protected void handleInternalError() {
        notifyError(context.getString(StringIds.server_status_500));
    }

    // Clears the credentials at most once every five seconds.
    protected void refreshSessionIfStale() {
        long now = System.currentTimeMillis();
        long diff = now - lastSessionCheck;

        // The test is strict: with a clear at t, calls at t+3000 and t+5000 are skipped, and
        // t+6000 clears again.
        if (diff > 5000) {
            clearCredentials();
            lastSessionCheck = now;
        }
    }

    protected void handleFailedResult() {
        // Concatenating with "" turns a null message into "null" for the log and for notifyError.
        String message = "" + response.getMessage();

        StringrLogger.error("Error: AsyncOperation.serverResult=false: message: "
                + message + "; body: " + response.getBody());

        if ("401".equals(response.getErrorCode())) {
            handleUnauthorized();

        } else if ("recaptchaCommunicationError".equals(response.getErrorCode())) {
            handleCommunicationError(response.getMessage());

        } else notifyError(message);
    }

    protected void handleGenericError() {
        notifyError(response.getBody());
    }

    protected void handleCommunicationError(String message) {
        notifyError("Communication Failed: " + message);
    }

    /**
     * The order of checks matters: 400, 401, 403 and 404 each get their own handler, every status
     * from 500 up is an internal error, and anything else from 300 up, such as 302 or 409, shows
     * the raw body.
     */
    protected void handleErrorStatus() {
        StringrLogger.info("handleServerError(): " + response.getDescription());
        if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            handleBadRequest();

        } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            handleUnauthorized();

        } else if (response.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
            handleForbidden();

        } else if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            handleNotFound();

        } else if (response.getStatusCode() >= 500) {
            handleInternalError();
        } else {
            handleGenericError();
        }
    }

    /**
     * When the navigator is not active, the listener never gets onError; the response and request
     * are only logged.
     */
    public void notifyError(String msg) {
        if (AppComponent.getNavigator().isActive()) {
            listener.onError(msg, response, request);
        } else {
            StringrLogger.error("ERROR. AsyncOperation finished with errors but the activity is not started any more.");
            if (response != null) {
                StringrLogger.error(response.toString());
            }
            if (request != null) {
                StringrLogger.error(request.toString());
            }
        }
    }
}
