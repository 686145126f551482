/*
 * Handles a push that carries a request id. It downloads that request in the background, then
 * looks it up locally. When the request is found, it shows a notification and sends an in-app
 * broadcast. Title and details come from the request's localized fields, with fallbacks, and the
 * notification opens the main activity with the request id attached. A missing request or a
 * download error is only logged.
 */
package app.push;

import android.content.Context;
import android.content.Intent;

import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.async.framework.NoOpAsyncListener;
import com.eldaza.android.stringr.model.entity.Request;

import api.ApiResult;
import api.ApiCall;
import app.common.LocationPermissionNotifier;
import app.logs.StringrLogger;
import app.requests.DownloadRequestTask;
import app.text.StringUtils;
import app.util.AppUtils;

import java.util.Map;

/**
 * This class is used to process incoming new request notifications.
 */
public class RequestPushHandler implements PushHandler {
    @Override
    public void handle(Context context, Map payload) {
        // The cast fails with ClassCastException if the payload holds a non-string requestId.
        String requestId = (String) payload.get("requestId");
        // An id that StringUtils treats as empty ends handling before any download starts.
        if (StringUtils.isEmpty(requestId)) {
            StringrLogger.info("requestId is empty.");
            return;
        }

        // The request is downloaded first and looked up afterwards, so the notification appears
        // only once findRequestById can see it. executeInBackground() runs this asynchronously.
        new DownloadRequestTask(context, new NoOpAsyncListener() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                // The lookup runs only after a successful download, so it sees the freshly stored
                // request.
                Request request = AppUtils.findRequestById(requestId);
                if (request != null) {
                    sendRequestNotification(context, request);
                } else {
                    StringrLogger.error("Could not find the downloaded request with id " + requestId);
                }
            }

            @Override
            public void onError(String url, ApiResult errorDetail, ApiCall failure) {
                super.onError(url, errorDetail, failure);
                StringrLogger.error("Error when downloading single request with id: " + requestId);
                StringrLogger.error(errorDetail.toString());
                StringrLogger.error(failure.toString());
            }
        }, requestId).executeInBackground();
    }

    private void sendRequestNotification(Context context, Request request) {
        String title = getTitleText(context, request);
        String content = getDetailsText(context, request);
        Intent intent = createIntent(context);
        // The main activity receives the chosen request's id under the "selectedRequestId" extra.
        intent.putExtra("selectedRequestId", request.getId());

        // Uses notification id 1 and its own channel, separate from the test handler's id 2 and
        // channel.
        LocationPermissionNotifier.getInstance().showNotification(context,
                1,
                title,
                content,
                "STRINGR_NOTIFICATION_CHANNEL_ID_1",
                "New Footage Request",   // User visible.
                "We send you push notifications whenever there is a new footage request near you.",   // User visible.
                intent);

        Intent broadcast = new Intent("broadcastActionReceivedPushWithRequest");
        // setPackage limits delivery to receivers in this app's own package.
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra("selectedRequest", request);
        context.sendBroadcast(broadcast);
    }

    private String getTitleText(Context context, Request request) {
        String text = request.getTitleLocalized(context);
        // When no localized title exists, the app name is formatted into the generic new-request
        // title.
        if (text == null) {
            text = String.format(context.getString(R.string.notification_title_new_request),
                    context.getString(com.dorsara.streamer.R.string.app_name));
        }
        String content;
        // Live requests wrap the title in a message string; others get the price prepended with a
        // space, so "$50" and "City hall" give "$50 City hall".
        if (request.isLive()) {
            content = context.getString(R.string.notification_message_new_request, text);
        } else {
            content = request.getPriceFormatted() + " " + text;
        }
        return content;
    }

    private String getDetailsText(Context context, Request request) {
        String description = request.getDetailsLocalized(context);
        // Null details become an empty string, so the notification always gets non-null content.
        if (description == null) {
            return "";
        }

        return description;
    }

    private Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing main activity instance and delivers the
        // intent to it instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
