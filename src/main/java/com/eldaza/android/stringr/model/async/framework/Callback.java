/*
 * Functional interface whose one method, execute, takes no arguments and returns nothing.
 */
package com.eldaza.android.stringr.model.async.framework;

public interface Callback {
    void execute();
}
