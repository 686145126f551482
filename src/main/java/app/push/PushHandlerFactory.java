/*
 * Picks a handler: eventName is checked first, then the presence of requestId, so a matching
 * eventName wins; otherwise null.
 */
package app.push;

import java.util.Map;

public abstract class PushHandlerFactory {

    public static PushHandler getHandler(Map payload) {
        Object eventName = payload.get("eventName");
        if ("sendLogs".equals(eventName)) {
            return new LogUploader();
        } else if ("test".equals(eventName)) {
            return new TestPushHandler();
        } else if (payload.get("requestId") != null) {
            return new RequestPushHandler();
        }
        return null;
    }
}
