package app.tasks;

import android.content.Context;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.async.framework.AsyncOperation;

import java.io.IOException;

import api.ApiFailure;
import app.common.LoginRequest;
import app.persistence.PersistenceManagerProvider;

/**
 * Sends a LoginRequest to the server. execute() logs in with toLoginJson(); the answer's body is
 * the session that LoginController.handleLoginResponse stores. start() registers with
 * toRegistrationJson(); a request without a location gets the device's saved one.
 */
public class LoginTask extends AsyncOperation {
    private final LoginRequest loginRequest;
    private boolean registration;

    public LoginTask(Context context, AsyncListener listener, LoginRequest loginRequest) {
        super(context, listener);
        this.loginRequest = loginRequest;
    }

    public void execute() {
        registration = false;
        execute2();
    }

    public void start() {
        registration = true;
        execute2();
    }

    @Override
    protected ApiFailure createRequest() throws IOException {
        if (!registration) {
            return ApiFailure.create("/api/auth/login").post().body(loginRequest.toLoginJson()).build();
        }
        if (loginRequest.getLocation() == null) {
            loginRequest.setLocation(PersistenceManagerProvider.getManager().getSavedLocation(context));
        }
        if (loginRequest.getLocation() == null) {
            throw new IOException("Your location is not known yet.");
        }
        return ApiFailure.create("/api/auth/register").post().body(loginRequest.toRegistrationJson()).build();
    }
}
