package app.phone;

import android.content.Context;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.async.framework.AsyncOperation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import api.ApiCall;
import app.common.LoginRequest;

import java.io.IOException;

/**
 * Gives the not yet confirmed account that the login request names another phone number (with its
 * country code); the server sends a new code to it.
 */
public class ChangePhoneTask extends AsyncOperation {
    private final LoginRequest potentialUser;
    private final String newPhone;

    public ChangePhoneTask(Context context, AsyncListener listener, LoginRequest potentialUser, String newPhone) {
        super(context, listener);
        this.potentialUser = potentialUser;
        this.newPhone = newPhone;
    }

    @Override
    protected ApiCall createRequest() throws IOException {
        JsonObject body = JsonParser.parseString(potentialUser.toLoginJson()).getAsJsonObject();
        body.addProperty("newPhone", newPhone);
        return ApiCall.create("/api/auth/phone/change").post().body(body.toString()).build();
    }
}
