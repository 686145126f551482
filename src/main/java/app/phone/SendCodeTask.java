package app.phone;

import android.content.Context;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.async.framework.AsyncOperation;

import api.ApiCall;
import app.common.LoginRequest;

import java.io.IOException;

/**
 * Asks the server to send a new confirmation code by SMS to the phone of the user that the login
 * request names.
 */
public class SendCodeTask extends AsyncOperation {
    private final LoginRequest potentialUser;

    public SendCodeTask(Context context, AsyncListener listener, LoginRequest potentialUser) {
        super(context, listener);
        this.potentialUser = potentialUser;
    }

    @Override
    protected ApiCall createRequest() throws IOException {
        return ApiCall.create("/api/auth/phone/send-code").post().body(potentialUser.toLoginJson()).build();
    }
}
