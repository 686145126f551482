/*
 * Functional interface that delivers a result as a plain Object; receivers cast it themselves.
 */
package com.eldaza.android.stringr.model.async.framework;

public interface SuccessCallback {
    void onSuccess(Object data);
}
