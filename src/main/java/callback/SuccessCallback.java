package callback;

/**
 * Receives the result of a step of the upload chain.
 */
public interface SuccessCallback<T> {
    void onSuccess(T result);
}
