package com.eldaza.android.stringr.model.async.framework;

import api.ApiErrorDetail;
import api.ApiFailure;

/**
 * Callbacks for an AsyncOperation; always() fires before success or error callbacks.
 */
public interface AsyncListener {
    void onPreExecute();

    void onSuccess();

    void onSuccess(ApiErrorDetail response);

    void always();

    void onError(String message, ApiErrorDetail serverResponse, ApiFailure serverRequest);
}
