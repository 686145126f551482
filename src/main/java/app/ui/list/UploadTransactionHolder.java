/*
 * Caches a transaction row's title, date text and thumbnail frame.
 */
package app.ui.list;

import android.widget.FrameLayout;
import android.widget.TextView;

public class UploadTransactionHolder {
    public TextView title;
    public TextView text;
    public FrameLayout thumbnailFrame;
}
