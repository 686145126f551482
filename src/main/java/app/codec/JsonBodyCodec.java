package app.codec;

import com.eldaza.android.stringr.model.entity.MyLocation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import app.constants.AppConstants;
import app.core.AppConfig;

/**
 * Builds and reads the JSON bodies that carry one plain value. The server wraps such a value as
 * {"data": value}: encode writes that form and decode reads it back.
 */
public final class JsonBodyCodec {

    private JsonBodyCodec() {
    }

    /**
     * The "data" string of a JSON object body, or null when the body has none. A body that is not
     * a JSON object throws an unchecked Gson exception.
     */
    public static String decode(String body) {
        JsonElement data = JsonParser.parseString(body).getAsJsonObject().get("data");
        return data == null || !data.isJsonPrimitive() ? null : data.getAsString();
    }

    public static String encode(String value) throws IOException {
        StringWriter writer = new StringWriter();
        JsonWriter json = new JsonWriter(writer);
        json.beginObject();
        json.name("data").value(value);
        json.endObject();
        json.close();
        return writer.toString();
    }

    /**
     * {"packageName", "userAgent", "logs": [lines]}.
     */
    public static String buildLogBody(List logLines, String packageName, String userAgent) throws IOException {
        StringWriter writer = new StringWriter();
        JsonWriter json = new JsonWriter(writer);
        json.beginObject();
        json.name("packageName").value(packageName);
        json.name("userAgent").value(userAgent);
        json.name("logs").beginArray();
        for (Object line : logLines) {
            json.value(String.valueOf(line));
        }
        json.endArray();
        json.endObject();
        json.close();
        return writer.toString();
    }

    /**
     * The build values that crash reports carry.
     */
    public static String dumpBuildConfig() throws IOException {
        JsonObject config = new JsonObject();
        config.addProperty("packageName", AppConfig.getPackageName());
        config.addProperty("versionName", AppConfig.getVersionName());
        config.addProperty("baseUrl", AppConfig.getBaseUrl());
        config.addProperty("debugMode", AppConstants.debugMode);
        return config.toString();
    }

    /**
     * {"latitude", "longitude", "time", "fcmToken", "packageName", "deviceId"}.
     */
    public static String buildLocationPayload(MyLocation location, String fcmToken, String packageName, String deviceId) throws IOException {
        StringWriter writer = new StringWriter();
        JsonWriter json = new JsonWriter(writer);
        json.beginObject();
        json.name("latitude").value(location.getLat());
        json.name("longitude").value(location.getLng());
        json.name("time").value(location.getTime());
        json.name("fcmToken").value(fcmToken);
        json.name("packageName").value(packageName);
        json.name("deviceId").value(deviceId);
        json.endObject();
        json.close();
        return writer.toString();
    }
}
