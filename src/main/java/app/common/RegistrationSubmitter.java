package app.common;

import android.content.Context;

import java.util.List;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;

import app.tasks.LoginTask;

public class RegistrationSubmitter {
    /**
     * Holds the last request that passed validation. Each such call overwrites it.
     */
    LoginRequest pendingRequest;
    Context context;
    AsyncListener taskListener;
    ValidationCallback callback;

    public RegistrationSubmitter(Context ctx, AsyncListener listener, ValidationCallback callback) {
        this.context = ctx;
        this.taskListener = listener;
        this.callback = callback;
    }

    private void startRegistration() {
        new LoginTask(context, taskListener, pendingRequest).register();
    }

    private List getValidationErrors(LoginRequest request) {
        return request.getRegistrationErrors();
    }

    /**
     * Validation errors go only to the callback. A request without errors is stored and registered
     * by a LoginTask instead. request must not be null.
     */
    public void submit(LoginRequest request) {
        List errors = getValidationErrors(request);
        if (errors.size() > 0) {
            callback.onValidationErrors(errors);
        } else {
            pendingRequest = request;
            startRegistration();
        }
    }

    public interface ValidationCallback {
        void onValidationErrors(List errors);
    }
}
