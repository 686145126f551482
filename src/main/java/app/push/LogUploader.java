package app.push;

import android.content.Context;

import api.ApiFailure;
import app.api.ApiTask;
import app.codec.ResponseDecoder;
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
        // Log lines are captured at the moment the push arrives.
        List logs = StringrLogger.getLogLines();
        String pkgName = AppConfig.getPackageName();
        String userAgent = context.getString(R.string.app_name) + "Android/" + AppConfig.getVersionName();
        // Failures building the body or starting the upload are logged and not rethrown, so the
        // push handler does not fail.
        try {
            String body = ResponseDecoder.buildLogBody(logs, pkgName, userAgent);

            ApiFailure request = ApiFailure.create("/api/v2/user/log")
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
