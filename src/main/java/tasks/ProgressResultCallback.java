/*
 * Shows both the message and progress views while the task loads and, on completion, hides only
 * the progress view, so the message stays visible; the caller supplies both views and the context
 * the base TaskObserver needs.
 */
package tasks;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.task.TaskObserver;

/**
 * A TaskObserver that keeps the screen's progress view up while the task runs.
 */
public class ProgressResultCallback extends TaskObserver {
    private final TextView messageView;
    private final View progressView;

    public ProgressResultCallback(Context context, TextView messageView, View progressView) {
        super(context);
        this.messageView = messageView;
        this.progressView = progressView;
    }

    @Override
    protected void onLoading() {
        messageView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onComplete() {
        progressView.setVisibility(View.GONE);
    }
}
