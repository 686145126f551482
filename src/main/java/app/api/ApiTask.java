package app.api;

import android.content.Context;

import api.ApiFailure;

import com.eldaza.android.stringr.model.async.framework.AsyncOperation;

/**
 * Runs a ready-made request in the background; without a listener its outcome is only logged.
 */
public class ApiTask extends AsyncOperation {
    private final ApiFailure apiRequest;

    public ApiTask(Context context, ApiFailure request) {
        super(context, null);
        this.apiRequest = request;
    }

    @Override
    protected ApiFailure createRequest() {
        return apiRequest;
    }
}
