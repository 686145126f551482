package app.push;

import android.content.Context;

import java.util.Map;

/**
 * Each implementation gets the raw push payload; the expected keys differ per handler.
 */
public interface PushHandler {

    /**
     * Handles a push notification.
     * @param context - Context of the app
     * @param payload - Parameters that are given by the push notification.
     */
    void handle(Context context, Map payload);
}
