package app.task;

import android.content.Context;

import androidx.lifecycle.Observer;

import app.common.DialogHelper;
import app.logs.StringrLogger;
import app.result.TaskResult;

/**
 * Dispatches the states of a BackgroundTask. onComplete follows a value and an error. An error
 * that carries a title and a message is shown in a dialog, when there is a context to show it.
 */
public class TaskObserver implements Observer<TaskResult> {
    protected final Context context;

    public TaskObserver(Context context) {
        this.context = context;
    }

    @Override
    public void onChanged(TaskResult result) {
        switch (result.getStatus()) {
            case LOADING:
                onLoading();
                break;
            case SUCCESS:
                onSuccess(result);
                onComplete();
                break;
            case ERROR:
                onError(result);
                onComplete();
                break;
        }
    }

    protected void onLoading() {
    }

    protected void onSuccess(TaskResult result) {
    }

    protected void onComplete() {
    }

    protected void onError(TaskResult result) {
        StringrLogger.errorWithCause("Background task failed", result.getError());
        if (context != null && result.getTitleRes() != 0) {
            new DialogHelper(context).showDialogFromResources(result.getTitleRes(), result.getMessageRes(), Boolean.FALSE);
        }
    }
}
