/*
 * AsyncListener whose every callback does nothing; AsyncOperation substitutes it for a null
 * listener, and subclasses override only the callbacks they need.
 */
package com.eldaza.android.stringr.model.async.framework;

import api.ApiResult;
import api.ApiCall;

public class NoOpAsyncListener implements AsyncListener {
    @Override
    public void onPreExecute() {
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onSuccess(ApiResult response) { }

    @Override
    public void always() {
    }

    @Override
    public void onError(String message, ApiResult serverResponse, ApiCall serverRequest) {
    }
}
