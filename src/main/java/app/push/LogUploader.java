/*
 * Responds to a log-upload push by collecting the buffered log lines and packing them, with the
 * package name and a user agent, into a JSON body. The body is then posted as an authorized
 * request that runs in the background.
 */
package app.push;

import android.content.Context;

import api.ApiCall;
import app.api.ApiTask;
import app.codec.JsonBodyCodec;
import app.core.AppConfig;
import app.logs.StringrLogger;

import com.dorsara.streamer.R;

import java.util.List;
import java.util.Map;

/**
 * This class handles push notification for eventName = sendLogs.
 */
public class LogUploader implements PushHandler {
    @Override
    public void handle(Context context, Map payload) {
        List logs = StringrLogger.getLogLines();
        String pkgName = AppConfig.getPackageName();
        // The app name and "Android/" are joined with no separator, giving "<app
        // name>Android/<version>".
        String userAgent = context.getString(R.string.app_name) + "Android/" + AppConfig.getVersionName();
        try {
            String body = JsonBodyCodec.buildLogBody(logs, pkgName, userAgent);

            ApiCall request = ApiCall.create("/api/v2/user/log")
                    .post()
                    .authorized()
                    .body(body);

            ApiTask task = new ApiTask(context, request);
            task.executeInBackground();
        } catch (Exception e) {
            StringrLogger.errorWithCause("Failed to send logs to the server.", e);
        }
    }
}
