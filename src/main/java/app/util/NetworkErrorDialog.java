/*
 * Shows DialogHelper's no-network dialog for callers that hold only a context.
 */
package app.util;

import android.content.Context;

import app.common.DialogHelper;

public final class NetworkErrorDialog {

    private NetworkErrorDialog() {
    }

    public static void showNoNetworkError(Context context) {
        new DialogHelper(context).showNoNetwork();
    }
}
