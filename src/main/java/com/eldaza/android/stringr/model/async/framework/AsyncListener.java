/*
 * Callbacks an AsyncOperation sends: onPreExecute before work starts, always when it finishes,
 * then both onSuccess overloads or onError.
 */
package com.eldaza.android.stringr.model.async.framework;

import api.ApiResult;
import api.ApiCall;

public interface AsyncListener {
    void onPreExecute();

    void onSuccess();

    void onSuccess(ApiResult response);

    void always();

    void onError(String message, ApiResult serverResponse, ApiCall serverRequest);
}
