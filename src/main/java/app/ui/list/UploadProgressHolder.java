/*
 * Holds the views of one upload-progress row, attached as the view tag so UploadProgressAdapter
 * looks them up only at inflation.
 */
package app.ui.list;

import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UploadProgressHolder {
    public TextView title;
    public TextView size;
    public TextView status;
    public TextView removeButton;
    public TextView timeLeft;
    public TextView percentage;
    public FrameLayout thumbnailFrame;
    public ProgressBar progressBar;
}
