package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, which is not part of this repository: a small HTTP server (the
 * JDK's HttpServer, Gson for JSON) that keeps users and sessions in memory and answers the
 * endpoints the app calls. Point the app at it with the system property stringr.baseUrl =
 * getBaseUrl(). Errors come back as {"code", "message"} with an HTTP status, as the app reads
 * them. Feature code adds its endpoints with route(...).
 */
public class BackendServer {

    /**
     * How long an access token lasts before the app must refresh it.
     */
    static final long SESSION_MILLIS = 60 * 60 * 1000;

    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    /**
     * One request: its body, its query parameters, and the user whose session it carries (null on
     * routes that need none).
     */
    public static final class Call {
        public final String method;
        public final String path;
        public final String body;
        public final Map<String, String> query;
        public final User user;

        Call(String method, String path, String body, Map<String, String> query, User user) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.query = query;
            this.user = user;
        }

        /**
         * The body as a JSON object; an unreadable body answers 400 InvalidJson.
         */
        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    public static final class Reply {
        final int status;
        final String body;

        private Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply ok(JsonElement body) {
            return new Reply(200, body.toString());
        }

        public static Reply error(int status, String code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            return new Reply(status, error.toString());
        }
    }

    public static final class User {
        public final String id = UUID.randomUUID().toString();
        public final String email;
        public final String password;

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static final class Session {
        final User user;
        final String accessToken = UUID.randomUUID().toString();
        final String refreshToken = UUID.randomUUID().toString();
        final long expiresAt = System.currentTimeMillis() + SESSION_MILLIS;

        Session(User user) {
            this.user = user;
        }
    }

    private static final class Endpoint {
        final boolean authenticated;
        final Route route;

        Endpoint(boolean authenticated, Route route) {
            this.authenticated = authenticated;
            this.route = route;
        }
    }

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, User> usersByEmail = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionsByAccessToken = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionsByRefreshToken = new ConcurrentHashMap<>();

    private BackendServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        route("POST", "/api/auth/login", false, this::login);
        route("POST", "/account/refresh-token", false, this::refreshToken);
    }

    /**
     * Starts on the loopback address; port 0 takes a free port.
     */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        backend.server.start();
        return backend;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Adds or replaces the endpoint for this method and path, in which a segment such as
     * {accountId} stands for any one segment. An authenticated one answers 401
     * unless the request carries a live access token as "Authorization: Bearer".
     */
    public void route(String method, String path, boolean authenticated, Route route) {
        endpoints.put(method + " " + path, new Endpoint(authenticated, route));
    }

    public User addUser(String email, String password) {
        User user = new User(email, password);
        usersByEmail.put(email, user);
        return user;
    }

    /**
     * A new session for the user, as login and refresh answer it:
     * {"data": user id, "accessToken", "refreshToken", "role", "expiresAt"}.
     */
    public JsonObject openSession(User user) {
        Session session = new Session(user);
        sessionsByAccessToken.put(session.accessToken, session);
        sessionsByRefreshToken.put(session.refreshToken, session);
        JsonObject body = new JsonObject();
        body.addProperty("data", user.id);
        body.addProperty("accessToken", session.accessToken);
        body.addProperty("refreshToken", session.refreshToken);
        body.addProperty("role", "provider");
        body.addProperty("expiresAt", session.expiresAt);
        return body;
    }

    private Reply login(Call call) {
        JsonObject request = call.json();
        User user = request.has("email") ? usersByEmail.get(request.get("email").getAsString()) : null;
        if (user == null) {
            return Reply.error(400, "UserNotFound", "No user has this e-mail address.");
        }
        if (!request.has("password") || !user.password.equals(request.get("password").getAsString())) {
            return Reply.error(400, "WrongPassword", "The password is wrong.");
        }
        return Reply.ok(openSession(user));
    }

    /**
     * The body is the refresh token itself. The old session ends and a new one is handed out.
     */
    private Reply refreshToken(Call call) {
        Session old = sessionsByRefreshToken.remove(call.body.trim());
        if (old == null) {
            return Reply.error(401, "InvalidRefreshToken", "The refresh token is not known.");
        }
        sessionsByAccessToken.remove(old.accessToken);
        return Reply.ok(openSession(old.user));
    }

    private Endpoint endpoint(String request) {
        Endpoint exact = endpoints.get(request);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<String, Endpoint> entry : endpoints.entrySet()) {
            if (request.matches(entry.getKey().replaceAll("\\{[^/]+}", "[^/]+"))) {
                return entry.getValue();
            }
        }
        return null;
    }

    private User sessionUser(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Session session = sessionsByAccessToken.get(authorization.substring("Bearer ".length()));
        return session == null || session.expiresAt < System.currentTimeMillis() ? null : session.user;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new ConcurrentHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Endpoint endpoint = endpoint(method + " " + path);
            User user = sessionUser(exchange);
            if (endpoint == null) {
                reply = Reply.error(404, "NotFound", "No endpoint " + method + " " + path);
            } else if (endpoint.authenticated && user == null) {
                reply = Reply.error(401, "Unauthorized", "The session is missing or has expired.");
            } else {
                reply = endpoint.route.handle(new Call(method, path, body, query(exchange.getRequestURI().getRawQuery()), user));
            }
        } catch (JsonParseException | IllegalStateException e) {
            reply = Reply.error(400, "InvalidJson", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            reply = Reply.error(500, "ServerError", String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the stand-in on its own: java backend.BackendServer [port [email password]].
     */
    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 2) {
            backend.addUser(args[1], args[2]);
        }
        System.out.println("Backend stand-in at " + backend.getBaseUrl());
    }
}
