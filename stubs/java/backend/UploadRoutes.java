package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the backend's video upload endpoints (part of the BackendServer stand-in). A video
 * (the upload transaction) is created first; each clip then gets an upload, which this server cuts
 * into chunks of chunkSize bytes and hands out with start, byte and end URLs on itself. It
 * receives and checks each chunk's bytes, assembles the clip's file when the app completes it,
 * serves that file at /files/{uploadId}, records an abort, and lists the user's videos for
 * GET /api/videos as {"videos": [...]}.
 */
public class UploadRoutes {

    /**
     * Size of the chunks a clip is cut into; the last chunk holds the rest.
     */
    public int chunkSize = 5 * 1024 * 1024;

    public final List<Video> videos = new ArrayList<>();
    public final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final BackendServer server;

    public static final class Video {
        public final String id = UUID.randomUUID().toString();
        public final BackendServer.User user;
        public final JsonObject fields;
        public final List<Upload> clips = new ArrayList<>();

        Video(BackendServer.User user, JsonObject fields) {
            this.user = user;
            this.fields = fields;
        }
    }

    public static final class Upload {
        public final String id = UUID.randomUUID().toString();
        public final Video video;
        public final JsonObject fields;
        final long[] starts;
        /**
         * The bytes received for each chunk, null until its PUT arrives.
         */
        public final byte[][] chunks;
        final String[] eTags;
        final boolean[] ended;
        /**
         * The assembled clip, once the app has completed the upload.
         */
        public byte[] file;
        /**
         * What the app sent to the abort URL, if it aborted this upload.
         */
        public String abortMessage;

        Upload(Video video, JsonObject fields, long length, int chunkSize) {
            this.video = video;
            this.fields = fields;
            int count = (int) ((length + chunkSize - 1) / chunkSize);
            starts = new long[count + 1];
            for (int i = 0; i <= count; i++) {
                starts[i] = Math.min(length, (long) i * chunkSize);
            }
            chunks = new byte[count][];
            eTags = new String[count];
            ended = new boolean[count];
        }
    }

    private UploadRoutes(BackendServer server) {
        this.server = server;
    }

    public static UploadRoutes install(BackendServer server) {
        UploadRoutes routes = new UploadRoutes(server);
        server.route("POST", "/api/videos/", true, routes::createVideo);
        server.route("GET", "/api/videos", true, routes::listVideos);
        server.route("POST", "/api/uploads", true, routes::createUpload);
        return routes;
    }

    private static JsonObject request(String method, String url, String... headers) {
        JsonObject request = new JsonObject();
        request.addProperty("method", method);
        request.addProperty("url", url);
        JsonObject map = new JsonObject();
        for (int i = 0; i < headers.length; i += 2) {
            map.addProperty(headers[i], headers[i + 1]);
        }
        request.add("headers", map);
        return request;
    }

    private synchronized BackendServer.Reply createVideo(BackendServer.Call call) {
        JsonObject fields = call.json();
        if (!fields.has("title") || fields.get("title").isJsonNull()) {
            return BackendServer.Reply.error(400, "MissingTitle", "A video needs a title.");
        }
        Video video = new Video(call.user, fields);
        videos.add(video);
        server.route("POST", "/api/videos/" + video.id + "/uploads", true, c -> completeUpload(video, c));
        JsonObject answer = new JsonObject();
        answer.addProperty("_id", video.id);
        return BackendServer.Reply.ok(answer);
    }

    private synchronized BackendServer.Reply createUpload(BackendServer.Call call) {
        JsonObject fields = call.json();
        Video video = null;
        for (Video v : videos) {
            if (fields.has("videoId") && v.id.equals(fields.get("videoId").getAsString()) && v.user == call.user) {
                video = v;
            }
        }
        long length = fields.has("contentLength") ? fields.get("contentLength").getAsLong() : 0;
        if (video == null || length <= 0) {
            return BackendServer.Reply.error(400, "InvalidUpload", "An upload needs a video of this user and a length.");
        }
        Upload upload = new Upload(video, fields, length, chunkSize);
        uploads.put(upload.id, upload);
        String path = "/api/uploads/" + upload.id;
        String url = server.getBaseUrl() + path;
        server.route("POST", path + "/abort", true, c -> abort(upload, c));
        JsonArray chunks = new JsonArray();
        for (int i = 0; i < upload.chunks.length; i++) {
            int index = i;
            String chunkPath = path + "/chunks/" + i;
            server.route("POST", chunkPath + "/start", true, c -> startChunk(url + "/chunks/" + index));
            server.route("PUT", chunkPath, false, c -> receiveChunk(upload, index, c));
            server.route("POST", chunkPath + "/end", true, c -> endChunk(upload, index, c));
            JsonObject chunk = new JsonObject();
            chunk.addProperty("index", i);
            chunk.addProperty("byteRangeStart", upload.starts[i]);
            chunk.addProperty("byteRangeEnd", upload.starts[i + 1]);
            chunk.add("startRequest", request("POST", url + "/chunks/" + i + "/start"));
            chunks.add(chunk);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("_id", upload.id);
        answer.add("abortRequest", request("POST", url + "/abort"));
        answer.add("chunks", chunks);
        return BackendServer.Reply.ok(answer);
    }

    private BackendServer.Reply startChunk(String chunkUrl) {
        JsonObject answer = new JsonObject();
        answer.add("uploadRequest", request("PUT", chunkUrl, "Content-Type", "application/octet-stream"));
        answer.add("endRequest", request("POST", chunkUrl + "/end"));
        return BackendServer.Reply.ok(answer);
    }

    /**
     * Takes the chunk's bytes, which must fill its range exactly, and answers their MD5 as ETag.
     */
    private synchronized BackendServer.Reply receiveChunk(Upload upload, int index, BackendServer.Call call) throws Exception {
        if (call.bytes.length != upload.starts[index + 1] - upload.starts[index]) {
            return BackendServer.Reply.error(400, "WrongLength", "Chunk " + index + " got " + call.bytes.length + " bytes.");
        }
        upload.chunks[index] = call.bytes;
        upload.eTags[index] = "\"" + new BigInteger(1, MessageDigest.getInstance("MD5").digest(call.bytes)).toString(16) + "\"";
        return BackendServer.Reply.ok(new JsonObject()).header("ETag", upload.eTags[index]);
    }

    /**
     * The app's chunk result: the chunk counts as sent when its ETag and byte count match what
     * this server received.
     */
    private synchronized BackendServer.Reply endChunk(Upload upload, int index, BackendServer.Call call) {
        JsonObject result = call.json();
        boolean matches = upload.eTags[index] != null && result.has("eTag")
                && upload.eTags[index].equals(result.get("eTag").getAsString())
                && result.get("bytesUploaded").getAsLong() == upload.chunks[index].length;
        if (!matches) {
            return BackendServer.Reply.error(400, "ChunkMismatch", "Chunk " + index + " does not match the bytes received.");
        }
        upload.ended[index] = true;
        return BackendServer.Reply.ok(new JsonObject());
    }

    private synchronized BackendServer.Reply completeUpload(Video video, BackendServer.Call call) {
        JsonObject body = call.json();
        Upload upload = body.has("uploadId") ? uploads.get(body.get("uploadId").getAsString()) : null;
        if (upload == null || upload.video != video) {
            return BackendServer.Reply.error(400, "UnknownUpload", "No such upload of this video.");
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (int i = 0; i < upload.chunks.length; i++) {
            if (!upload.ended[i]) {
                return BackendServer.Reply.error(400, "UploadIncomplete", "Chunk " + i + " has not been sent.");
            }
            file.writeBytes(upload.chunks[i]);
        }
        upload.file = file.toByteArray();
        video.clips.add(upload);
        String contentType = upload.fields.has("contentType") && !upload.fields.get("contentType").isJsonNull()
                ? upload.fields.get("contentType").getAsString() : "application/octet-stream";
        server.route("GET", "/files/" + upload.id, false, c -> BackendServer.Reply.bytes(upload.file, contentType));
        return BackendServer.Reply.ok(new JsonObject());
    }

    private synchronized BackendServer.Reply abort(Upload upload, BackendServer.Call call) {
        JsonElement data = call.json().get("data");
        upload.abortMessage = data == null ? "" : data.getAsString();
        return BackendServer.Reply.ok(new JsonObject());
    }

    private static String text(JsonObject fields, String name) {
        JsonElement value = fields.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * The user's videos that have at least one completed clip; a video is "completed" once all
     * the clips it announced are.
     */
    private synchronized BackendServer.Reply listVideos(BackendServer.Call call) {
        JsonArray list = new JsonArray();
        for (Video video : videos) {
            if (video.user != call.user || video.clips.isEmpty()) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("_id", video.id);
            item.addProperty("userId", video.user.id);
            item.addProperty("title", text(video.fields, "title"));
            item.addProperty("description", text(video.fields, "description"));
            item.addProperty("Tag", text(video.fields, "tags"));
            item.addProperty("latitude", text(video.fields, "lat"));
            item.addProperty("longitude", text(video.fields, "lng"));
            item.addProperty("pushid", text(video.fields, "pushid"));
            item.addProperty("createDate", text(video.fields, "date"));
            long announced = video.fields.has("clipsCount") ? video.fields.get("clipsCount").getAsLong() : 0;
            item.addProperty("status", video.clips.size() >= announced ? "completed" : "uploading");
            JsonArray clips = new JsonArray();
            for (Upload upload : video.clips) {
                JsonObject clip = new JsonObject();
                clip.addProperty("url", server.getBaseUrl() + "/files/" + upload.id);
                clip.addProperty("status", "completed");
                clips.add(clip);
            }
            item.add("UploadObj", clips);
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("videos", list);
        return BackendServer.Reply.ok(answer);
    }
}
