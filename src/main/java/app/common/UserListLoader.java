package app.common;

import android.content.Context;

import java.util.List;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;

import app.tasks.LoginTask;

public class UserListLoader {
    /**
     * Holds the last response whose list was empty. Each such call overwrites it.
     */
    LoginRequest pendingBatch;
    Context context;
    AsyncListener taskListener;
    ListCallback callback;

    public UserListLoader(Context ctx, AsyncListener listener, ListCallback callback) {
        this.context = ctx;
        this.taskListener = listener;
        this.callback = callback;
    }

    private void startFetch() {
        new LoginTask(context, taskListener, pendingBatch).register();
    }

    private List extractItems(LoginRequest response) {
        return response.getRegistrationErrors();
    }

    /**
     * A non-empty list goes only to the callback. An empty list stores the response and starts a
     * LoginTask instead. response and its list must not be null.
     */
    public void loadItems(LoginRequest response) {
        List items = extractItems(response);
        if (items.size() > 0) {
            callback.onListLoaded(items);
        } else {
            pendingBatch = response;
            startFetch();
        }
    }

    public interface ListCallback {
        void onListLoaded(List items);
    }
}
