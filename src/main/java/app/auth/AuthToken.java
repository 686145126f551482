package app.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The login session the server hands out at login and at a token refresh:
 * {"accessToken", "refreshToken", "role", "expiresAt" (epoch ms)}. It keeps the body it was read
 * from, so the session store can save it as is.
 */
public class AuthToken {
    private final String json;
    private final String accessToken;
    private final String refreshToken;
    private final String role;
    private final long expiresAt;

    /**
     * Throws an unchecked Gson exception when the body is not a JSON object.
     */
    public AuthToken(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        this.json = json;
        this.accessToken = stringOrNull(object.get("accessToken"));
        this.refreshToken = stringOrNull(object.get("refreshToken"));
        this.role = stringOrNull(object.get("role"));
        this.expiresAt = object.has("expiresAt") ? object.get("expiresAt").getAsLong() : 0;
    }

    private static String stringOrNull(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getRole() {
        return role;
    }

    /**
     * A token without an expiry time never expires.
     */
    public boolean isExpired() {
        return expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
    }

    public String toJson() {
        return json;
    }
}
