/*
 * Each row's fields depend on its clip's state: only uploading clips show a percentage and a
 * time-left estimate. That estimate comes from the time elapsed since the clip's start date and
 * its progress percent. The adapter does not remove clips itself; the remove button only forwards
 * the row's clip to the UploadRemoveListener given at construction. Row views live in an
 * UploadProgressHolder attached as the view tag. The thumbnail is a drawable the clip already
 * holds, placed in a fresh ImageView on each bind.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldaza.android.stringr.R;

import app.upload.ObjectToUpload;
import app.upload.TransactionToUpload;
import app.upload.UploadState;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows each clip of the current upload with its state, size, progress and estimated time left.
 * Rows come from transaction.getClips(), read once at construction.
 */
public class UploadProgressAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final int itemLayoutRes;
    private final List uploads;
    private final TransactionToUpload transaction;
    private final UploadRemoveListener removeListener;

    public UploadProgressAdapter(Context context, TransactionToUpload transaction, UploadRemoveListener removeListener) {
        this.itemLayoutRes = R.layout.list_item_upload_in_progress;
        this.transaction = transaction;
        this.uploads = transaction.getClips();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.removeListener = removeListener;
    }

    /**
     * Progress is read as a percent: for example, 42.5 becomes 42.50%, using the default locale's
     * decimal mark.
     */
    private String formatPercent(double progress) {
        return String.format(Locale.getDefault(), "%.2f%%", progress);
    }

    private String formatHms(int hours, int minutes, int seconds) {
        // Built from the seconds outward: formatHms(1, 5, 30) gives 30, then 05:30, then 01:05:30.
        return formatSegment(hours, formatSegment(minutes, formatSegment(seconds, "")));
    }

    private String formatDuration(Long millis) {
        // Splits whole seconds into parts. For example, 3,725,000 ms is 3725 s, giving h 1, m 2
        // and s 5, shown as 01:02:05.
        long seconds = millis / 1000;
        int s = (int) (seconds % 60);
        int m = (int) (seconds % 3600) / 60;
        int h = (int) (seconds / 3600);
        return formatHms(h, m, s);
    }

    private String estimateTimeLeft(double progress, Date from) {
        // Zero progress gives no rate to extrapolate from, so the estimate is shown as 00:00:00.
        if (progress == 0) {
            return formatHms(0, 0, 0);
        }

        double millis = new Date().getTime() - from.getTime();
        // Assumes a constant rate: the elapsed time per percent times the percent remaining.
        // Example: 30,000 ms elapsed at 25 gives 30,000 / 25 * 75 = 90,000 ms, shown as 00:01:30.
        long timeLeft = (long) (millis / progress * (100 - progress));
        return formatDuration(timeLeft);
    }

    @Override
    public int getCount() {
        return uploads.size();
    }

    @Override
    public Object getItem(int position) {
        return uploads.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void onRemoveClick(ObjectToUpload objToUpload, View view) {
        removeListener.onRemove(objToUpload);
    }

    private String formatSegment(int segment, String str) {
        // Pads only one-digit values, so 100 hours stays 100; a colon is added only when there is
        // a tail to join.
        String before = segment < 10 ? "0" : "";
        String fixedStr = str.length() > 0 ? ":" + str : str;
        return before + segment + fixedStr;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ObjectToUpload upload = (ObjectToUpload) uploads.get(position);
        // Reuse the view only for the first five rows
        UploadProgressHolder holder;
        // Any reused view carries a holder tag, since every inflation below sets one; from
        // position 5 on, a new layout is always inflated.
        if (view != null && position <= 4) {
            holder = (UploadProgressHolder) view.getTag();
        } else {
            view = this.inflater.inflate(this.itemLayoutRes, parent, false);
            holder = new UploadProgressHolder();
            holder.title = (TextView) view.findViewById(R.id.tvTitle);
            holder.size = (TextView) view.findViewById(R.id.tvSize);
            holder.status = (TextView) view.findViewById(R.id.tvStatus);
            holder.thumbnailFrame = (FrameLayout) view.findViewById(R.id.ivFrame);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.pbUpload);
            holder.progressBar.setMax(100);
            holder.removeButton = (TextView) view.findViewById(R.id.tvBtnRemoveClip);
            holder.percentage = (TextView) view.findViewById(R.id.tvPercentageCompleted);
            holder.timeLeft = (TextView) view.findViewById(R.id.tvTimeLeft);
            view.setTag(holder);
        }
        holder.title.setText(upload.getFilename());
        // The raw state name is shown first; the aborted branch below replaces it with a localized
        // string.
        holder.status.setText(upload.getState().toString());
        holder.size.setText(upload.getContentLengthText());

        // Remove is offered only while the whole transaction is queued; this is judged by the
        // transaction's state, not the clip's.
        if (UploadState.queued == transaction.getState()) {
            holder.removeButton.setVisibility(View.VISIBLE);

            // The listener is reassigned on every bind, so a recycled row forwards its current
            // clip, not an earlier one.
            holder.removeButton.setOnClickListener(v -> onRemoveClick(upload, v));
        } else {
            holder.removeButton.setVisibility(View.INVISIBLE);
        }

        if (upload.getState() == UploadState.aborted) {
            holder.status.setText(R.string.upload_status_aborted);
            holder.percentage.setVisibility(View.INVISIBLE);
            holder.timeLeft.setVisibility(View.INVISIBLE);
        } else if (upload.getState() == UploadState.uploading) {
            double progress = upload.getProgress();
            // The bar takes whole percents, so fractional progress is truncated: 42.9 shows as 42.
            holder.progressBar.setProgress((int) progress);
            showProgress(holder, progress, upload.getStartDate());
        } else if (upload.getState() == UploadState.done) {
            holder.progressBar.setProgress(100);
            holder.percentage.setVisibility(View.INVISIBLE);
            holder.timeLeft.setVisibility(View.INVISIBLE);
        } else if (upload.getState() == UploadState.queued) {
            holder.progressBar.setProgress(0);
            holder.percentage.setVisibility(View.INVISIBLE);
            holder.timeLeft.setVisibility(View.INVISIBLE);
        }

        // Add ImageView inside FrameLayout dynamically
        ImageView imageView = new ImageView(this.context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        );
        // Emptying the frame first keeps a single ImageView in it across reuse.
        holder.thumbnailFrame.removeAllViews();
        holder.thumbnailFrame.addView(imageView);
        imageView.setImageBitmap(null);

        // Populate thumbnail
        imageView.setImageDrawable(upload.getThumbnail());

        return view;
    }

    /**
     * Makes both labels visible again, since the other states hide them on the same recycled view.
     */
    private void showProgress(UploadProgressHolder holder, double progress, Date from) {
        holder.percentage.setVisibility(View.VISIBLE);
        holder.timeLeft.setVisibility(View.VISIBLE);

        holder.percentage.setText(formatPercent(progress));
        holder.timeLeft.setText(estimateTimeLeft(progress, from));
    }

    /**
     * Implemented by the owner to actually remove a clip; the adapter only reports which one.
     */
    public interface UploadRemoveListener {
        void onRemove(ObjectToUpload o);
    }
}
