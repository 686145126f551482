/*
 * Receives the message text of a failed Firestore read or listen.
 */
package app.auth2;

public interface ErrorCallback {
    void onError(String errorMessage);
}
