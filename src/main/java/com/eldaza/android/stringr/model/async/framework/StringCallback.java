/*
 * Functional interface that delivers one String value through onResult.
 */
package com.eldaza.android.stringr.model.async.framework;

public interface StringCallback {
    void onResult(String value);
}
