package app.network;

import android.app.Activity;

/**
 * Suppresses the progress indicator and the logAndShowError path. onError, onUnauthorized and
 * onNoNetwork still run as in the base class.
 */
public abstract class ActivityOperationObserver extends NetworkOperationObserver {
    public ActivityOperationObserver(Activity activity) {
        super(activity);
    }

    @Override
    protected void onComplete() {
        // nothing to do here
    }

    @Override
    protected void logAndShowError(ServerResult serverResult) {
        // errors are neither logged nor shown
    }

    @Override
    protected void onLoading() {
        // don't show progress
    }
}
