/*
 * Turns each ServerResult posted by an AsyncOperation's LiveData into UI reactions on an Activity.
 * onChanged passes the value to dispatch, which shows a progress dialog for LOADING, routes
 * SUCCESS by HTTP status and ERROR by a locally set error code, and calls onComplete after both of
 * those. Protected hooks let subclasses replace the default dialog-based behaviour, as
 * ActivityOperationObserver does to stay silent. The progress dialog comes from
 * ProgressDialogManager.getInstance and the no-network timestamp is static, so observers share
 * both.
 */
package app.network;

import android.app.Activity;

import androidx.lifecycle.Observer;

import com.dorsara.streamer.R;

import app.common.DialogHelper;
import app.logs.StringrLogger;
import app.text.StringUtils;
import app.util.AppUtils;

import com.eldaza.android.stringr.model.async.framework.ProgressDialogManager;

public class NetworkOperationObserver implements Observer {
    private final Activity activity;
    /**
     * Static, so the 5-second throttle in onNoNetwork applies across every observer instance and
     * activity, not per screen.
     */
    private static long lastNoNetworkDialogTime;

    public NetworkOperationObserver(Activity activity) {
        this.activity = activity;
    }

    protected void onComplete() {
        // Hook after a network transaction is complete in both success and error scenarios
    }

    protected String getLoadingMessage() {
        return AppUtils.getContactingServerMessage(activity);
    }

    protected void onBadRequest(ServerResult serverResult) {
        logAndShowError(serverResult);
    }

    protected void onUnauthorized() {
        // Reached both for an error code of "401" and for an HTTP 401 status, so either one logs
        // the user out.
        AppUtils.forceLogout(activity);
    }

    protected void onForbidden(ServerResult serverResult) {
        logAndShowError(serverResult);
    }

    protected void onNotFound(ServerResult serverResult) {
        logAndShowError(serverResult);
    }

    protected void onServerError(ServerResult serverResult) {
        logAndShowError(serverResult);
    }

    protected void onNoNetwork() {
        long now = System.currentTimeMillis();
        long diff = now - lastNoNetworkDialogTime;
        // With lastNoNetworkDialogTime starting at 0, the first call always shows the dialog. A second
        // no-network result within 5000 ms of the last shown one is dropped.
        if (diff > 5_000) {
            lastNoNetworkDialogTime = now;

            // show the dialog
            DialogHelper helper = new DialogHelper(activity);
            helper.showNoNetwork();
        }
    }

    protected void handleError(ServerResult serverResult) {
        // Progress is hidden before routing, so every ERROR result ends the loading indicator
        // whichever branch runs.
        hideProgress();
        // These codes are set locally by AsyncOperation: "401" by onAuthError, and the others by
        // onRecaptchaError and execute. Any other code goes to onGeneralError.
        if ("401".equals(serverResult.getErrorCode())) {
            onUnauthorized();
        } else if ("error_recaptcha_communication_error".equals(serverResult.getErrorCode())) {
            onRecaptchaError(serverResult);
        } else if ("error_no_network".equals(serverResult.getErrorCode())) {
            onNoNetwork();
        } else {
            onGeneralError(serverResult);
        }
    }

    protected void onUnknownServerError(ServerResult serverResult) {
        logAndShowError(serverResult);
    }

    protected void onGeneralError(ServerResult serverResult) {
        onError(serverResult);
    }

    protected void onRecaptchaError(ServerResult serverResult) {
        onError(serverResult);
    }

    protected void onSuccessResponse(ServerResult serverResult) {
        // HttpRequestExecutor builds a success result for every HTTP status, so this check
        // separates real successes: 204 goes to onSuccess, while 302 or 404 goes to
        // handleServerError. On the failure branch progress is always hidden; on success only when
        // shouldDismissProgress allows it.
        if (serverResult.getResponseStatusCode() < 300) {
            if (shouldDismissProgress()) {
                hideProgress();
            }
            onSuccess(serverResult);
        } else {
            hideProgress();
            handleServerError(serverResult);
        }
    }

    protected void handleServerError(ServerResult serverResult) {
        StringrLogger.info("handleServerError(): " + serverResult.toFullString());

        // Example: 409 matches none of 400, 401, 403, 404 or 500 and above, so it goes to
        // onUnknownServerError; 3xx codes end there too.
        if (serverResult.getResponseStatusCode() == 400) {
            onBadRequest(serverResult);
        } else if (serverResult.getResponseStatusCode() == 401) {
            onUnauthorized();
        } else if (serverResult.getResponseStatusCode() == 403) {
            onForbidden(serverResult);
        } else if (serverResult.getResponseStatusCode() == 404) {
            onNotFound(serverResult);
        } else if (serverResult.getResponseStatusCode() >= 500) {
            onServerError(serverResult);
        } else {
            onUnknownServerError(serverResult);
        }
    }

    protected void hideProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    @Override
    public void onChanged(Object object) {
        // Observer is used as a raw type, so the value is cast here; a value that is not a
        // ServerResult would throw ClassCastException.
        dispatch((ServerResult) object);
    }

    protected void logError(ServerResult serverResult) {
        StringrLogger.error("NetworkOperationObserver.logError: " + serverResult.toFullString());
    }

    public void dispatch(ServerResult serverResult) {
        if (serverResult == null) {
            return;
        }

        // LOADING does not call onComplete; only SUCCESS and ERROR end a transaction.
        switch (serverResult.getStatus()) {
            case LOADING:
                onLoading();
                break;
            case SUCCESS:
                onSuccessResponse(serverResult);
                onComplete();
                break;
            case ERROR:
                handleError(serverResult);
                onComplete();
                break;
        }
    }

    protected void logAndShowError(ServerResult serverResult) {
        logError(serverResult);
        showErrorMessage(serverResult);
    }

    protected void onLoading() {
        showLoadingIndicator();
    }

    protected void onSuccess(ServerResult serverResult) {
        // default implementation does nothing
    }

    protected boolean shouldDismissProgress() {
        // Subclasses may return false to keep the progress indicator shown after a successful response.
        return true;
    }

    protected void showErrorDialog(String message) {
        DialogHelper messageDialog = new DialogHelper(activity);
        messageDialog.showDialogWithResTitle(R.string.error_title_general, message, Boolean.FALSE);
    }

    protected void showErrorMessage(ServerResult serverResult) {
        if (serverResult.getTitleRes() > 0 && serverResult.getMessageRes() > 0) {
            // grab the error message from the string resources
            DialogHelper messageDialog = new DialogHelper(activity);
            messageDialog.showDialogFromResources(serverResult.getTitleRes(), serverResult.getMessageRes(), Boolean.FALSE);
        } else {
            // look up a string resource named after the error code, falling back to the error message
            String message;
            try {
                // getIdentifier returns 0 when no string resource matches the error code, and
                // getString(0) then throws, so the catch falls back to the server-supplied
                // message. Codes from fillErrorDetails, "server_error_code_" plus the server code
                // with dots turned to underscores, can be given text this way.
                int codeId = activity.getResources().getIdentifier(serverResult.getErrorCode(), "string", activity.getPackageName());
                message = activity.getString(codeId);
            } catch (Exception e) {
                message = serverResult.getErrorMessage();
            }

            // don't show an empty message to the user
            showErrorDialog(StringUtils.isEmpty(message)
                    ? activity.getString(com.eldaza.android.stringr.R.string.error_message_general)
                    : message);
        }
    }

    protected void onError(ServerResult serverResult) {
        showErrorMessage(serverResult);
    }

    protected void showLoadingIndicator() {
        // Shows the dialog on the same ProgressDialogManager instance that hideProgress dismisses.
        ProgressDialogManager.getInstance()
                .show(activity, getLoadingMessage());
    }
}
