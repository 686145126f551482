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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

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
        public final byte[] bytes;
        public final Map<String, String> query;
        public final User user;

        Call(String method, String path, byte[] bytes, Map<String, String> query, User user) {
            this.method = method;
            this.path = path;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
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
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new ConcurrentHashMap<>();

        private Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        private Reply(int status, String body) {
            this(status, body.getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public static Reply ok(JsonElement body) {
            return new Reply(200, body.toString());
        }

        public static Reply bytes(byte[] body, String contentType) {
            return new Reply(200, body, contentType);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public static Reply error(int status, String code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            return new Reply(status, error.toString());
        }
    }

    /**
     * A user. One added with addUser has a confirmed phone; one that registers must first confirm
     * its phone number with the code sent to it (code, printed to the stand-in's log).
     */
    public static final class User {
        public final String id = UUID.randomUUID().toString();
        public volatile String email;
        public final String password;
        public volatile String name;
        public volatile String phoneNumber;
        public volatile String location;
        public volatile String preferredLanguage;
        public volatile boolean phoneConfirmed = true;
        public volatile String facebookToken;
        public volatile String code;

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static final class Session {
        final User user;
        final String accessToken = UUID.randomUUID().toString();
        final String refreshToken;
        final long expiresAt = System.currentTimeMillis() + SESSION_MILLIS;

        Session(User user, String refreshToken) {
            this.user = user;
            this.refreshToken = refreshToken;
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
    private final Random random = new Random();
    public final ProfileRoutes profileRoutes;
    public final RequestRoutes requestRoutes;
    public final UploadRoutes uploadRoutes;
    public final StreamRoutes streamRoutes;

    private BackendServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        route("POST", "/api/auth/login", false, this::login);
        route("POST", "/account/refresh-token", false, this::refreshToken);
        route("POST", "/api/auth/register", false, this::register);
        route("POST", "/api/auth/phone/send-code", false, call -> sendCode(identify(call.json())));
        route("POST", "/api/auth/phone/change", false, this::changePhone);
        route("POST", "/api/auth/phone/confirm", false, this::confirmPhone);
        profileRoutes = ProfileRoutes.install(this);
        requestRoutes = RequestRoutes.install(this);
        uploadRoutes = UploadRoutes.install(this);
        streamRoutes = StreamRoutes.install(this);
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

    public User findUser(String id) {
        return usersByEmail.values().stream().filter(user -> user.id.equals(id)).findFirst().orElse(null);
    }

    public User findUserByEmail(String email) {
        return usersByEmail.get(email);
    }

    /**
     * Gives the user another e-mail address; false, changing nothing, when another user has it.
     */
    public synchronized boolean changeEmail(User user, String email) {
        if (usersByEmail.containsKey(email)) {
            return false;
        }
        usersByEmail.remove(user.email);
        user.email = email;
        usersByEmail.put(email, user);
        return true;
    }

    /**
     * Drops the user and its sessions.
     */
    public void removeUser(User user) {
        usersByEmail.remove(user.email);
        sessionsByAccessToken.values().removeIf(session -> session.user == user);
        sessionsByRefreshToken.values().removeIf(session -> session.user == user);
    }

    /**
     * A new session for the user, as login and refresh answer it:
     * {"data": user id, "accessToken", "refreshToken", "role", "expiresAt"}.
     */
    public JsonObject openSession(User user) {
        return openSession(user, UUID.randomUUID().toString());
    }

    private JsonObject openSession(User user, String refreshToken) {
        Session session = new Session(user, refreshToken);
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

    /**
     * The user a login body names (LoginRequest.toLoginJson): a Facebook access token, a phone
     * number (with the e-mail, if given, to choose between accounts), or e-mail and password.
     */
    private User identify(JsonObject request) throws Refusal {
        if (request.has("accessToken")) {
            String token = request.get("accessToken").getAsString();
            return usersByEmail.values().stream().filter(user -> token.equals(user.facebookToken)).findFirst()
                    .orElseThrow(() -> new Refusal("UserNotFound", "No user has signed up with this Facebook account."));
        }
        if (request.has("phoneNumber")) {
            String phone = request.get("phoneNumber").getAsString();
            String email = request.has("email") ? request.get("email").getAsString() : null;
            List<User> users = usersByEmail.values().stream()
                    .filter(user -> phone.equals(user.phoneNumber) && (email == null || email.equals(user.email)))
                    .collect(Collectors.toList());
            if (users.isEmpty()) {
                throw new Refusal("PhoneNumberNotFound", "No user has this phone number.");
            }
            if (users.size() > 1) {
                throw new Refusal("MultipleAccount", "Several users have this phone number.");
            }
            return users.get(0);
        }
        User user = request.has("email") ? usersByEmail.get(request.get("email").getAsString()) : null;
        if (user == null) {
            throw new Refusal("UserNotFound", "No user has this e-mail address.");
        }
        if (!request.has("password") || !user.password.equals(request.get("password").getAsString())) {
            throw new Refusal("WrongPassword", "The password is wrong.");
        }
        return user;
    }

    /**
     * A phone login sends a code to the phone and answers once it is sent; the other logins answer
     * a session, unless the user's phone is not confirmed yet.
     */
    private Reply login(Call call) throws Refusal {
        JsonObject request = call.json();
        User user = identify(request);
        if (request.has("phoneNumber")) {
            return sendCode(user);
        }
        if (!user.phoneConfirmed) {
            return Reply.error(400, "PhoneNumberNotVerified", "Please confirm your phone number.");
        }
        return Reply.ok(openSession(user));
    }

    /**
     * LoginRequest.toRegistrationJson: a new user with an unconfirmed phone, signing in with its
     * password or its Facebook access token.
     */
    private synchronized Reply register(Call call) {
        JsonObject request = call.json();
        String email = request.get("email").getAsString();
        if (usersByEmail.containsKey(email)) {
            return Reply.error(400, "EmailAlreadyExists", "A user with this e-mail address exists already.");
        }
        User user = addUser(email, request.has("password") ? request.get("password").getAsString() : null);
        user.name = request.get("firstName").getAsString() + " " + request.get("lastName").getAsString();
        user.phoneNumber = request.get("phoneNumber").getAsString();
        user.location = request.has("location") && !request.get("location").isJsonNull() ? request.get("location").getAsString() : null;
        user.facebookToken = request.has("accessToken") ? request.get("accessToken").getAsString() : null;
        user.phoneConfirmed = false;
        JsonObject body = new JsonObject();
        body.addProperty("data", user.id);
        return Reply.ok(body);
    }

    /**
     * Sends a new code by SMS, here to the stand-in's log, to the user's phone.
     */
    private Reply sendCode(User user) {
        String phone = user.phoneNumber;
        user.code = String.format("%06d", random.nextInt(1000000));
        System.out.println("Backend stand-in: SMS to " + phone + ": your code is " + user.code);
        JsonObject body = new JsonObject();
        body.addProperty("data", phone);
        return Reply.ok(body);
    }

    /**
     * The login body and "newPhone": the user's phone becomes newPhone, unconfirmed, and a code is
     * sent to it.
     */
    private Reply changePhone(Call call) throws Refusal {
        JsonObject request = call.json();
        User user = identify(request);
        user.phoneNumber = request.get("newPhone").getAsString();
        user.phoneConfirmed = false;
        return sendCode(user);
    }

    /**
     * The login body and "code": a code that matches the last one sent confirms the phone and
     * answers a session.
     */
    private Reply confirmPhone(Call call) throws Refusal {
        JsonObject request = call.json();
        User user = identify(request);
        if (user.code == null || !user.code.equals(request.get("code").getAsString())) {
            return Reply.error(400, "InvalidCode", "The code is wrong.");
        }
        user.code = null;
        user.phoneConfirmed = true;
        return Reply.ok(openSession(user));
    }

    /**
     * A request the stand-in refuses with 400 and this code.
     */
    static final class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The body is the refresh token itself. A new access token is handed out and the refresh token
     * stays usable, so calls that refresh the same expired session at once all succeed.
     */
    private Reply refreshToken(Call call) {
        Session old = sessionsByRefreshToken.get(call.body.trim());
        if (old == null) {
            return Reply.error(401, "InvalidRefreshToken", "The refresh token is not known.");
        }
        return Reply.ok(openSession(old.user, old.refreshToken));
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
            byte[] body = in.readAllBytes();
            Endpoint endpoint = endpoint(method + " " + path);
            User user = sessionUser(exchange);
            if (endpoint == null) {
                reply = Reply.error(404, "NotFound", "No endpoint " + method + " " + path);
            } else if (endpoint.authenticated && user == null) {
                reply = Reply.error(401, "Unauthorized", "The session is missing or has expired.");
            } else {
                reply = endpoint.route.handle(new Call(method, path, body, query(exchange.getRequestURI().getRawQuery()), user));
            }
        } catch (Refusal e) {
            reply = Reply.error(400, e.code, e.getMessage());
        } catch (JsonParseException | IllegalStateException e) {
            reply = Reply.error(400, "InvalidJson", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            reply = Reply.error(500, "ServerError", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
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
