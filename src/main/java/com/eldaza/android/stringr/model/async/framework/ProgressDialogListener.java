/*
 * Listener that shows a non-cancelable progress dialog when the operation starts and dismisses it
 * in always. The dialog text comes from either a fixed string or a string resource, whichever
 * constructor was used. Errors are shown through DialogHelper, and both success callbacks do
 * nothing. The dialog field is set in onPreExecute and cleared on dismissal, so always is safe to
 * call when no dialog was shown.
 */
package com.eldaza.android.stringr.model.async.framework;

import android.app.ProgressDialog;
import android.content.Context;

import app.common.DialogHelper;

import api.ApiResult;
import api.ApiCall;

import app.base.AppComponent;

public class ProgressDialogListener extends NoOpAsyncListener {

    protected final Context context;

    protected ProgressDialog progressDialog;

    /**
     * Set only by the String constructor; when it is non-null, it wins over messageResource.
     */
    private String message;

    /**
     * Used only when message is null, which is the case after the resource constructor.
     */
    private int messageResource;

    public ProgressDialogListener(Context context, int messageResource){
        this.context = context;
        this.messageResource = messageResource;
    }

    public ProgressDialogListener(Context context, String message){
        this.context = context;
        this.message = message;
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onSuccess(ApiResult response) { }

    @Override
    public void always() {
        // When the navigator is inactive, the dialog is neither dismissed nor cleared, and the
        // field keeps its reference.
        if (shouldDismiss()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onError(String message, ApiResult serverResponse, ApiCall serverRequest) {
        showError(message);
    }

    @Override
    public void onPreExecute() {
        // Each call builds a new dialog and overwrites the field.
        progressDialog = new ProgressDialog(context);

        if (message != null) {
            progressDialog.setMessage(message);

        } else {
            progressDialog.setMessage(context.getString(messageResource));
        }

        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected boolean shouldDismiss() {
        return progressDialog != null && AppComponent.getNavigator().isActive();
    }

    public void showError(String message) {
        if (this.context == null) return;
        new DialogHelper(context).showError(message);
    }

}
