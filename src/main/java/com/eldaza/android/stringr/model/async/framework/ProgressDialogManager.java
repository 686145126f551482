/*
 * Lazily created single shared holder for at most one progress dialog. show dismisses any current
 * dialog before creating and showing a new non-cancelable one, and dismiss hides it and drops the
 * reference, so calling dismiss again does nothing.
 */
package com.eldaza.android.stringr.model.async.framework;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogManager {

    private static ProgressDialogManager instance;
    private ProgressDialog dialog;

    public static ProgressDialogManager getInstance() {
        if (instance == null){
            instance = new ProgressDialogManager();
        }
        return instance;
    }

    public void dismiss() {
        if (dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

    public void show(Context context, String msg) {
        if (dialog != null){
            dismiss();
        }
        dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.show();
    }
}
