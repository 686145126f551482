/*
 * Describes one HTTP call as a mutable builder: create fixes the base address and endpoint,
 * chained calls pick the method, body, query parameters and auth flag, and HttpRequestExecutor
 * later reads these fields to open the connection. AsyncOperation also changes a built request,
 * replacing its body with token fields and attaching the session token before it is sent.
 */
package app.network;

import app.auth.AuthToken;
import app.base.AppComponent;

import java.util.Map;

public class HttpRequest {
    String serverAddress;
    String endpoint;
    String method;
    String body;
    boolean authenticated = false;
    /**
     * Read directly by HttpRequestExecutor.buildUrl and turned into a query string only for GET
     * requests; for any other method they are not sent.
     */
    Map params;
    Map headers;
    AuthToken authToken;

    /**
     * serverAddress is read from AppComponent when the request is created. method stays null until
     * get, post or delete is called, and isGet and isPost dereference it.
     */
    public static HttpRequest create(String endpoint) {
        final HttpRequest request = new HttpRequest();
        request.serverAddress = AppComponent.get().getBaseUrl();
        request.endpoint = endpoint;
        return request;
    }

    public HttpRequest delete() {
        this.method = "DELETE";
        return this;
    }

    public HttpRequest get() {
        this.method = "GET";
        return this;
    }

    /**
     * Sets the params and switches the method to GET in one step, which is the only method for
     * which HttpRequestExecutor puts params into the URL.
     */
    public HttpRequest getWithParams(Map params) {
        this.params = params;
        return get();
    }

    public HttpRequest post() {
        this.method = "POST";
        return this;
    }

    /**
     * Makes HttpRequestExecutor add a Bearer Authorization header built from authToken, so
     * authToken has to be set before the request is executed.
     */
    public HttpRequest withAuth() {
        this.authenticated = true;
        return this;
    }

    public HttpRequest withBody(String body) {
        this.body = body;
        return this;
    }

    public String getBody() {
        return body;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Map getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public Map getParams() {
        return params;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public String getUrl() {
        // A null endpoint yields the base address alone; otherwise the two are joined with no
        // separator added, so endpoints such as "/account/refresh-token" bring their own leading
        // slash.
        return serverAddress + (endpoint == null ? "" : endpoint);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isGet() {
        return method.equals("GET");
    }

    public boolean isPost() {
        return method.equals("POST");
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }

    public String toDebugString() {
        // the body may carry tokens, so only its presence is shown
        return "HttpRequest{" +
                "method='" + method + '\'' +
                ", serverAddress='" + serverAddress + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", body='" + (body == null ? null : "***") + '\'' +
                ", params=" + params +
                ", authenticated=" + authenticated +
                '}';
    }

    /**
     * Shows only the method and base address, leaving out endpoint, params and body.
     */
    public String toShortString() {
        return "HttpRequest [" + method + " " + serverAddress + "]";
    }
}
