package api;

import app.base.AppComponent;

/**
 * A request of the listener-based operations: a path on the app's server or an absolute URL, the
 * method, the body, and whether it carries the login session.
 */
public class ApiFailure {
    private final String url;
    private final String path;
    private String method = "GET";
    private String body;
    private boolean withSession;

    private ApiFailure(String url, String path) {
        this.url = url;
        this.path = path;
    }

    /**
     * A path is put after the server's base URL; an absolute URL is kept as it is.
     */
    public static ApiFailure create(String pathOrUrl) {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            return withUrl(pathOrUrl);
        }
        return new ApiFailure(AppComponent.get().getBaseUrl() + pathOrUrl, pathOrUrl);
    }

    public static ApiFailure withUrl(String url) {
        return new ApiFailure(url, java.net.URI.create(url).getPath());
    }

    public ApiFailure post() {
        return withMethod("POST");
    }

    public ApiFailure authorized() {
        return withSession(true);
    }

    /**
     * A POST that carries the session.
     */
    public ApiFailure withDefaults() {
        return post().authorized();
    }

    public ApiFailure withMethod(String method) {
        this.method = method;
        return this;
    }

    public ApiFailure withSession(boolean withSession) {
        this.withSession = withSession;
        return this;
    }

    public ApiFailure body(String body) {
        return withBody(body);
    }

    public ApiFailure withBody(String body) {
        this.body = body;
        return this;
    }

    public ApiFailure build() {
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
        return "ApiFailure [" + describe() + "]";
    }
}
