/*
 * Sends the live stream's state changes over HTTP from one background thread and reports each
 * result back on the main thread. Each call builds its URL from apiHost, accountId and the action.
 * connect fails early through showError, before onPreExecute, when the details cannot be turned
 * into JSON. pause passes no listener, so its result is dropped whether it succeeds or fails.
 */
package pause;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dorsara.streamer.VideoDetails;
import com.eldaza.android.stringr.model.async.framework.ProgressDialogListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tells the streaming control API at apiHost that this account's live stream connects, is about
 * to reconnect, or pauses: POST {apiHost}/accounts/{accountId}/live/{connect|reconnect|pause}.
 * connect carries the video details as JSON. The listener is told as an AsyncOperation tells it:
 * onPreExecute, then always, then onSuccess or the error.
 */
public class PauseResumeController {
    private final String apiHost;
    private final String accountId;
    /**
     * One thread runs the requests one at a time in call order, so a pause sent before a reconnect
     * reaches the server first.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Listener callbacks are posted through this handler so they run on the main thread, not on
     * the executor's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PauseResumeController(String apiHost, String accountId) {
        this.apiHost = apiHost;
        this.accountId = accountId;
    }

    public void connect(Activity activity, VideoDetails videoDetails, ProgressDialogListener listener) {
        String body;
        try {
            body = videoDetails.toJson();
        } catch (IOException e) {
            listener.showError(e.getMessage());
            return;
        }
        post("connect", body, listener);
    }

    public void reconnect(Activity activity, ProgressDialogListener listener) {
        post("reconnect", "{}", listener);
    }

    public void pause() {
        post("pause", "{}", null);
    }

    private void post(String action, String body, ProgressDialogListener listener) {
        if (listener != null) {
            listener.onPreExecute();
        }
        executor.execute(() -> {
            String error = null;
            try {
                URL url = new URL(apiHost + "/accounts/" + accountId + "/live/" + action);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Any status of 300 or above counts as a failure. A 200 or 204 leads to onSuccess,
                // while a 302 or 500 leads to showError with that code.
                if (status >= 300) {
                    error = "The streaming server answered " + status;
                }
                connection.disconnect();
            } catch (IOException e) {
                error = e.getMessage();
            }
            // The lambda below needs an effectively final copy of error.
            String failure = error;
            handler.post(() -> {
                if (listener == null) {
                    return;
                }
                // always runs first in either outcome, and then exactly one of onSuccess or
                // showError follows.
                listener.always();
                if (failure == null) {
                    listener.onSuccess();
                } else {
                    listener.showError(failure);
                }
            });
        });
    }
}
