package api;

import android.content.Context;

import com.eldaza.android.stringr.model.exception.SecurityException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.auth.AuthToken;
import app.base.AppComponent;
import app.session.SessionStore;

/**
 * Sends one request on the calling thread.
 */
public class ApiRequest {
    private final Context context;
    private final ApiCall request;
    private volatile HttpURLConnection connection;

    public ApiRequest(Context context, ApiCall request) {
        this.context = context;
        this.request = request;
    }

    /**
     * Every answer of the server is a successful exchange, whatever its status. A request that
     * needs the session while none is stored throws SecurityException.
     */
    public ApiResult execute() throws IOException, SecurityException {
        String bearer = null;
        if (request.isWithSession()) {
            AuthToken session = SessionStore.loadSession(context);
            if (session == null) {
                throw new SecurityException("No session for " + request.describe());
            }
            bearer = session.getAccessToken();
        }
        HttpURLConnection http = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection = http;
        try {
            http.setRequestMethod(request.getMethod());
            http.setRequestProperty("User-Agent", AppComponent.get().getUserAgentPrefix() + "Android/" + AppComponent.get().getAppVersion());
            if (bearer != null) {
                http.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (request.getBody() != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = http.getResponseCode();
            return ApiResult.response(status, readBody(status < 400 ? http.getInputStream() : http.getErrorStream()));
        } finally {
            http.disconnect();
            connection = null;
        }
    }

    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        }
        return body.toString();
    }

    /**
     * Breaks off a request in progress; execute then throws an IOException.
     */
    public void cancel() {
        HttpURLConnection http = connection;
        if (http != null) {
            http.disconnect();
        }
    }
}
