package callback;

/**
 * Receives the error code that ends the upload chain.
 */
public interface FailureCallback {
    void onError(String errorCode);
}
