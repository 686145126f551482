package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph request, /me only: it answers the requested fields (id,
 * email, name, first_name, last_name) of the account the stand-in's LoginButton signed in, which
 * the system properties stringr.facebook.email and stringr.facebook.name name. The answer arrives
 * on the main thread, as the SDK delivers it.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = me();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }

    private JSONObject me() {
        String name = System.getProperty("stringr.facebook.name", "");
        int space = name.indexOf(' ');
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                switch (field.trim()) {
                    case "id": me.put("id", accessToken.getUserId()); break;
                    case "email": me.put("email", System.getProperty("stringr.facebook.email")); break;
                    case "name": me.put("name", name); break;
                    case "first_name": me.put("first_name", space > 0 ? name.substring(0, space) : name); break;
                    case "last_name": me.put("last_name", space > 0 ? name.substring(space + 1) : ""); break;
                    default: break;
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return me;
    }
}
