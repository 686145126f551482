package app.network;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the progress of an operation in the screen's own views instead of a dialog: while it
 * loads, the progress view shows the message and the content view (if any) is hidden.
 */
public class ViewStateSwitcher extends NetworkOperationObserver {
    private final View contentView;
    private final TextView messageView;
    private final String message;
    private final View progressView;

    public ViewStateSwitcher(Activity activity, View contentView, TextView messageView, String message, View progressView) {
        super(activity);
        this.contentView = contentView;
        this.messageView = messageView;
        this.message = message;
        this.progressView = progressView;
    }

    @Override
    protected void onLoading() {
        messageView.setText(message);
        progressView.setVisibility(View.VISIBLE);
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void hideProgress() {
        progressView.setVisibility(View.GONE);
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }
}
