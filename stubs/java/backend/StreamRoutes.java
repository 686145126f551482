package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The streaming control endpoints of the backend stand-in, which the streaming screen calls at
 * its config's apiHost: POST /accounts/{accountId}/live/connect (the video details as JSON),
 * /live/reconnect and /live/pause. Each call is kept in memory per account, in order, as
 * {"action", "body"}, and answered with what was kept.
 */
public class StreamRoutes {
    private final Map<String, List<JsonObject>> calls = new LinkedHashMap<>();

    public static StreamRoutes install(BackendServer server) {
        StreamRoutes routes = new StreamRoutes();
        for (String action : new String[] {"connect", "reconnect", "pause"}) {
            server.route("POST", "/accounts/{accountId}/live/" + action, false, routes::live);
        }
        return routes;
    }

    /**
     * The calls an account made, oldest first.
     */
    public synchronized List<JsonObject> received(String accountId) {
        return new ArrayList<>(calls.getOrDefault(accountId, new ArrayList<>()));
    }

    private synchronized BackendServer.Reply live(BackendServer.Call call) {
        String[] segments = call.path.split("/");
        JsonElement body = call.json();
        JsonObject received = new JsonObject();
        received.addProperty("action", segments[4]);
        received.add("body", body);
        calls.computeIfAbsent(segments[2], account -> new ArrayList<>()).add(received);
        return BackendServer.Reply.ok(received);
    }
}
