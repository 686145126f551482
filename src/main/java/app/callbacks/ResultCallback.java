package app.callbacks;

/**
 * Receives the outcome of an operation as an untyped object.
 */
public interface ResultCallback {
    void onResult(Object result);
}
