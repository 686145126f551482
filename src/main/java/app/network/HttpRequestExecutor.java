/*
 * Sends one HttpRequest over HttpURLConnection and returns the status and body as a ServerResult.
 * execute builds the URL, with a query string for GET, opens the connection, sets the method and
 * headers, writes the body for POST only, then reads the response. AsyncOperation.executeRequest
 * creates a fresh executor for each call and runs it on its own thread. IOExceptions propagate to
 * that caller.
 */
package app.network;

import app.base.AppComponent;
import app.logs.StringrLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HttpRequestExecutor {
    private final HttpRequest request;
    private HttpURLConnection connection;

    public HttpRequestExecutor(HttpRequest request) {
        this.request = request;
    }

    private void addHeaders(HttpURLConnection connection) {
        Map<String, String> headers = new HashMap<>();
        // Defaults go in first and the request's own headers are merged after with putAll, so a
        // request header with the same key, such as its own "User-Agent", replaces the default.
        headers.put("User-Agent", AppComponent.get().getUserAgentPrefix() + "Android/" + AppComponent.get().getAppVersion());

        if (request.isAuthenticated()) {
            // Uses the token that AsyncOperation.onSessionToken set on the request;
            // isAuthenticated only decides whether the header is added.
            headers.put("Authorization", "Bearer " + request.getAuthToken().getAccessToken());
        }

        if (request.getHeaders() != null) {
            headers.putAll(request.getHeaders());
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    private URL buildUrl() throws UnsupportedEncodingException, MalformedURLException {
        String baseUrl = request.getUrl();
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("The request returned an empty url");
        }

        // for HTTP GET method, params should be included in the URL parameters
        if (request.isGet() && request.params != null && request.params.size() > 0) {
            final StringBuilder builder = new StringBuilder();
            // Keys are appended as given, while values are URL-encoded as UTF-8; for example {"q":
            // "a b"} becomes "?q=a+b". Pair order follows the map's iteration order.
            for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) request.params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(entry.getKey());
                builder.append("=");
                builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return new URL(baseUrl + "?" + builder.toString());
        }

        return new URL(baseUrl);
    }

    private void writeBody(HttpURLConnection connection) throws IOException {
        connection.setDoInput(true);
        // doOutput must be true before getOutputStream, or HttpURLConnection throws a
        // ProtocolException. Content-Type is set even when there is no body to write.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (request.getBody() != null) {
            try (OutputStream os = connection.getOutputStream()) {
                os.write(request.getBody().getBytes());
                os.flush();
            }
        }
    }

    private String readResponse(HttpURLConnection connection, int responseStatus) throws IOException {
        String line;
        final StringBuilder result = new StringBuilder();
        // Statuses below 400 are read from the input stream and 400 and above from the error
        // stream, so server error bodies still reach AsyncOperation.fillErrorDetails.
        final InputStream inpStream = responseStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
        // An error status without a body has no error stream.
        if (inpStream == null) {
            return "";
        }
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inpStream))) {
            // readLine strips line terminators, so a multi-line body comes back as one joined
            // line.
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
        }

        return result.toString();
    }

    private void logRequest(URL url) {
        try {
            if (request != null) {
                StringrLogger.info("Calling service: " + request.getMethod().toUpperCase() + " " + url);
                StringrLogger.info("Params: " + request.getParams());
            }
        } catch(Exception e) {
        }
    }

    private ServerResult parseResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request if it has not gone out yet, so for GET and DELETE this
        // is where the network call happens. Every status, including 4xx and 5xx, is then passed
        // to ServerResult.success, and classifying it is left to the caller.
        int responseCode = connection.getResponseCode();
        String body = readResponse(connection, responseCode);
        this.connection = null;
        return ServerResult.success(responseCode, body);
    }

    public ServerResult execute() throws IOException {
        if (request == null) throw new NullPointerException("Error! Trying to send a null request.");

        URL url = buildUrl();
        logRequest(url);

        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(request.getMethod());

        addHeaders(connection);
        // Only POST gets a body; a body set on a GET or DELETE request is not written.
        if (request.isPost()) {
            writeBody(connection);
        }
        return parseResponse(connection);
    }
}
