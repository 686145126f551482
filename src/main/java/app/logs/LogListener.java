/*
 * Receives each formatted log entry and each throwable passed with an error from StringrLogger.
 */
package app.logs;

public interface LogListener {

    void onMessage(String message);

    void onError(Throwable error);
}
