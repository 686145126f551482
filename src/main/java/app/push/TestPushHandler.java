/*
 * Shows a test notification built from the payload's title and details, with fallbacks for missing
 * values. The notification uses its own channel and id 2 and opens the main activity.
 */
package app.push;

import android.content.Context;
import android.content.Intent;

import com.eldaza.android.stringr.MainActivity;

import app.common.LocationPermissionNotifier;
import app.logs.StringrLogger;
import app.text.StringUtils;

import java.util.Map;

/**
 * This class is only used to test if push notifications are working correctly.
 */
public class TestPushHandler implements PushHandler {
    @Override
    public void handle(Context context, Map payload) {
        // Both casts throw ClassCastException if the payload holds non-string values.
        String title = (String) payload.get("title");
        String text = (String) payload.get("details");
        if (StringUtils.isEmpty(title)) {
            StringrLogger.info("title is empty. Setting a new title.");
            title = "Test notification without a title.";
        }
        if (StringUtils.isEmpty(text)) {
            // With no title and no details, the fixed fallback title is shown as both title and
            // body.
            text = title;
        }
        Intent intent = createIntent(context);

        LocationPermissionNotifier.getInstance().showNotification(context,
                2,
                title,
                text,
                "STRINGR_NOTIFICATION_CHANNEL_TEST",
                "TEST PUSH NOTIFICATION",   // User visible.
                "We are using this channel to test if push notifications are working correctly.",   // User visible.
                intent);
    }

    private Intent createIntent(Context context) {
        // Same flags as the request handler, so an open main activity is reused rather than
        // stacked.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
