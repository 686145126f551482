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
 * Sends the SMS code for the user that the login request names. A right code confirms the phone,
 * and the answer is a login answer (the session).
 */
public class ConfirmPhoneTask extends AsyncOperation {
    private final LoginRequest potentialUser;
    private final String code;

    public ConfirmPhoneTask(Context context, AsyncListener listener, LoginRequest potentialUser, String code) {
        super(context, listener);
        this.potentialUser = potentialUser;
        this.code = code;
    }

    @Override
    protected ApiCall createRequest() throws IOException {
        JsonObject body = JsonParser.parseString(potentialUser.toLoginJson()).getAsJsonObject();
        body.addProperty("code", code);
        return ApiCall.create("/api/auth/phone/confirm").post().body(body.toString()).build();
    }
}
