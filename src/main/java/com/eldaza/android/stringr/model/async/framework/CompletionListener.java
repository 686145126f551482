/*
 * Signals that setUpRequest has finished and a response is stored, before handling begins.
 */
package com.eldaza.android.stringr.model.async.framework;

public interface CompletionListener {
    void onComplete();
}
