package app.tasks;

import android.content.Context;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.async.framework.AsyncOperation;

import java.io.IOException;

import api.ApiCall;
import app.common.LoginRequest;
import app.persistence.PersistenceManagerProvider;

/**
 * Sends a LoginRequest to the server. login() logs in with toLoginJson(); the answer's body is
 * the session that LoginController.handleLoginResponse stores. register() registers with
 * toRegistrationJson(); a request without a location gets the device's saved one.
 */
public class LoginTask extends AsyncOperation {
    private final LoginRequest loginRequest;
    private boolean registration;

    public LoginTask(Context context, AsyncListener listener, LoginRequest loginRequest) {
        super(context, listener);
        this.loginRequest = loginRequest;
    }

    public void login() {
        registration = false;
        executeInBackground();
    }

    public void register() {
        registration = true;
        executeInBackground();
    }

    @Override
    protected ApiCall createRequest() throws IOException {
        if (!registration) {
            return ApiCall.create("/api/auth/login").post().body(loginRequest.toLoginJson()).build();
        }
        if (loginRequest.getLocation() == null) {
            loginRequest.setLocation(PersistenceManagerProvider.getManager().getSavedLocation(context));
        }
        if (loginRequest.getLocation() == null) {
            throw new IOException("Your location is not known yet.");
        }
        return ApiCall.create("/api/auth/register").post().body(loginRequest.toRegistrationJson()).build();
    }
}
