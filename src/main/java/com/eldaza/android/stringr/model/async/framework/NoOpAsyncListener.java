package com.eldaza.android.stringr.model.async.framework;

import api.ApiErrorDetail;
import api.ApiFailure;

/**
 * Ignores every callback; used in place of a null listener so callers never null-check.
 */
public class NoOpAsyncListener implements AsyncListener {
    @Override
    public void onPreExecute() {
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onSuccess(ApiErrorDetail response) { }

    @Override
    public void always() {
    }

    @Override
    public void onError(String message, ApiErrorDetail serverResponse, ApiFailure serverRequest) {
    }
}
