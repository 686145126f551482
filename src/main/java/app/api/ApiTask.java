package app.api;

import android.content.Context;

import api.ApiCall;

import com.eldaza.android.stringr.model.async.framework.AsyncOperation;

/**
 * Runs a ready-made request in the background; without a listener its outcome is only logged.
 */
public class ApiTask extends AsyncOperation {
    private final ApiCall apiRequest;

    public ApiTask(Context context, ApiCall request) {
        super(context, null);
        this.apiRequest = request;
    }

    @Override
    protected ApiCall createRequest() {
        return apiRequest;
    }
}
