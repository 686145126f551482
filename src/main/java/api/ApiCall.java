package api;

import app.base.AppComponent;

/**
 * A request of the listener-based operations: a path on the app's server or an absolute URL, the
 * method, the body, and whether it carries the login session.
 */
public class ApiCall {
    private final String url;
    private final String path;
    private String method = "GET";
    private String body;
    private boolean withSession;

    private ApiCall(String url, String path) {
        this.url = url;
        this.path = path;
    }

    /**
     * A path is put after the server's base URL; an absolute URL is kept as it is.
     */
    public static ApiCall create(String pathOrUrl) {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            return withUrl(pathOrUrl);
        }
        return new ApiCall(AppComponent.get().getBaseUrl() + pathOrUrl, pathOrUrl);
    }

    public static ApiCall withUrl(String url) {
        return new ApiCall(url, java.net.URI.create(url).getPath());
    }

    public ApiCall post() {
        return withMethod("POST");
    }

    public ApiCall authorized() {
        return withSession(true);
    }

    /**
     * A POST that carries the session.
     */
    public ApiCall withDefaults() {
        return post().authorized();
    }

    public ApiCall withMethod(String method) {
        this.method = method;
        return this;
    }

    public ApiCall withSession(boolean withSession) {
        this.withSession = withSession;
        return this;
    }

    public ApiCall body(String body) {
        return withBody(body);
    }

    public ApiCall withBody(String body) {
        this.body = body;
        return this;
    }

    public ApiCall build() {
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    public boolean isWithSession() {
        return withSession;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Leaves out the body, which may carry passwords or tokens.
     */
    public String describe() {
        return method + " " + url + (withSession ? " (with session)" : "");
    }

    @Override
    public String toString() {
        return "ApiCall [" + describe() + "]";
    }
}
