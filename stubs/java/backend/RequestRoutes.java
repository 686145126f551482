package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The request endpoints of the backend stand-in. Footage requests are kept in memory in the JSON
 * form the app reads, each with its users' responses; at start they are loaded from the JSON array
 * file stubs/data/requests.json (or the one the system property stringr.requestsFile names), and
 * addRequests adds more. It also
 * keeps the locations devices send and the live check-ins, whose SRT ingest URL is the system
 * property stringr.srtUrl (default srt://127.0.0.1:9000); the streaming control API of a check-in
 * is this server, under the user's id as account.
 */
public class RequestRoutes {
    /**
     * Requests farther than this from the user are not near; requests for anywhere always are.
     */
    static final double NEAR_KM = 200;

    private final Map<String, JsonObject> requests = new LinkedHashMap<>();
    private final Map<String, JsonObject> locations = new LinkedHashMap<>();
    private final Map<String, JsonObject> checkIns = new LinkedHashMap<>();
    private final BackendServer server;

    private RequestRoutes(BackendServer server) {
        this.server = server;
    }

    public static RequestRoutes install(BackendServer server) {
        RequestRoutes routes = new RequestRoutes(server);
        String file = System.getProperty("stringr.requestsFile", "stubs/data/requests.json");
        if (Files.exists(Paths.get(file))) {
            try {
                routes.addRequests(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        server.route("GET", "/api/requests", false, routes::near);
        server.route("GET", "/api/requests/details", false, routes::details);
        server.route("POST", "/api/requests/accept", true, routes::accept);
        server.route("POST", "/api/users/location", false, routes::location);
        server.route("POST", "/api/live/check-in", true, routes::checkIn);
        server.route("POST", "/api/live/check", true, routes::check);
        return routes;
    }

    /**
     * Stores the requests of a JSON array (each with its "_id"), replacing those with the same id.
     */
    public synchronized void addRequests(String json) {
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject request = element.getAsJsonObject();
            if (!request.has("response")) {
                request.add("response", new JsonArray());
            }
            requests.put(request.get("_id").getAsString(), request);
        }
    }

    /**
     * The last location the device sent, as it sent it; null if none.
     */
    public synchronized JsonObject getLocation(String deviceId) {
        return locations.get(deviceId);
    }

    private synchronized BackendServer.Reply near(BackendServer.Call call) {
        double lat = Double.parseDouble(call.query.get("lat"));
        double lng = Double.parseDouble(call.query.get("lng"));
        JsonArray near = new JsonArray();
        for (JsonObject request : requests.values()) {
            if (isAnywhere(request) || distanceKm(lat, lng, request) <= NEAR_KM) {
                near.add(request);
            }
        }
        return BackendServer.Reply.ok(near);
    }

    private synchronized BackendServer.Reply details(BackendServer.Call call) {
        JsonObject request = requests.get(call.query.get("id"));
        return request == null ? notFound() : BackendServer.Reply.ok(request);
    }

    /**
     * Sets the user's "accepted" in the request's responses, which later lists carry.
     */
    private synchronized BackendServer.Reply accept(BackendServer.Call call) {
        JsonObject body = call.json();
        JsonObject request = requests.get(body.get("requestId").getAsString());
        if (request == null) {
            return notFound();
        }
        JsonObject response = null;
        for (JsonElement element : request.getAsJsonArray("response")) {
            if (call.user.id.equals(element.getAsJsonObject().get("userId").getAsString())) {
                response = element.getAsJsonObject();
            }
        }
        if (response == null) {
            response = new JsonObject();
            response.addProperty("userId", call.user.id);
            response.addProperty("uploaded", false);
            request.getAsJsonArray("response").add(response);
        }
        response.addProperty("accepted", body.get("accept").getAsBoolean());
        return BackendServer.Reply.ok(response);
    }

    private synchronized BackendServer.Reply location(BackendServer.Call call) {
        JsonObject body = call.json();
        if (!body.has("deviceId") || !body.has("latitude") || !body.has("longitude")) {
            return BackendServer.Reply.error(400, "InvalidLocation", "deviceId, latitude and longitude are needed.");
        }
        locations.put(body.get("deviceId").getAsString(), body);
        return BackendServer.Reply.ok(body);
    }

    /**
     * Opens a stream for the user on a live request ("username" carries the request id): a new
     * stream name and key on the SRT ingest, this server's streaming control API for the user's
     * account, the encoder settings (SRT's default latency, 720p H.264 at 2000 kbps and 30 fps)
     * under a new config id, and a token for the chat's sign-in.
     */
    private synchronized BackendServer.Reply checkIn(BackendServer.Call call) {
        JsonObject body = call.json();
        JsonObject request = requests.get(body.get("username").getAsString());
        if (request == null || !request.has("isLive") || !request.get("isLive").getAsBoolean()) {
            return BackendServer.Reply.error(400, "RequestNotLive", "The request takes no live streams.");
        }
        JsonObject config = new JsonObject();
        config.addProperty("apiHost", server.getBaseUrl());
        config.addProperty("accountId", call.user.id);
        config.addProperty("serverUrl", System.getProperty("stringr.srtUrl", "srt://127.0.0.1:9000"));
        config.addProperty("streamName", request.get("_id").getAsString() + "-" + UUID.randomUUID().toString().substring(0, 8));
        config.addProperty("streamKey", UUID.randomUUID().toString());
        config.addProperty("latency", 120);
        config.addProperty("resolution", "720p");
        config.addProperty("avcBitRate", 2000);
        config.addProperty("fps", 30);
        config.addProperty("configId", UUID.randomUUID().toString());
        JsonObject checkIn = new JsonObject();
        checkIn.addProperty("requestId", request.get("_id").getAsString());
        checkIn.addProperty("userId", call.user.id);
        checkIns.put(config.get("streamName").getAsString(), checkIn);
        JsonObject answer = new JsonObject();
        answer.add("streamingConfig", config);
        answer.addProperty("firebaseToken", UUID.randomUUID().toString());
        return BackendServer.Reply.ok(answer);
    }

    /**
     * A stream is live while the user's check-in for that request stands and the request is live.
     */
    private synchronized BackendServer.Reply check(BackendServer.Call call) {
        JsonObject body = call.json();
        JsonObject checkIn = checkIns.get(body.get("streamName").getAsString());
        JsonObject request = requests.get(body.get("requestId").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("live", checkIn != null && request != null
                && checkIn.get("requestId").getAsString().equals(body.get("requestId").getAsString())
                && checkIn.get("userId").getAsString().equals(call.user.id)
                && request.has("isLive") && request.get("isLive").getAsBoolean());
        return BackendServer.Reply.ok(answer);
    }

    private static BackendServer.Reply notFound() {
        return BackendServer.Reply.error(404, "RequestNotFound", "No request has this id.");
    }

    private static boolean isAnywhere(JsonObject request) {
        return request.has("contentRequestType") && "anywhere".equals(request.get("contentRequestType").getAsString());
    }

    /**
     * Great-circle distance to the request's point ("latitude"/"longitude", else "location" as
     * [lng, lat]); a request without a point is infinitely far.
     */
    private static double distanceKm(double lat, double lng, JsonObject request) {
        double toLat;
        double toLng;
        if (request.has("latitude") && request.has("longitude")) {
            toLat = request.get("latitude").getAsDouble();
            toLng = request.get("longitude").getAsDouble();
        } else if (request.has("location")) {
            toLng = request.getAsJsonArray("location").get(0).getAsDouble();
            toLat = request.getAsJsonArray("location").get(1).getAsDouble();
        } else {
            return Double.POSITIVE_INFINITY;
        }
        double dLat = Math.toRadians(toLat - lat);
        double dLng = Math.toRadians(toLng - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(toLat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
