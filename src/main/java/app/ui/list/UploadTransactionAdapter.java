/*
 * Lists upload transactions as rows with a localized title, a formatted date and the thumbnail of
 * the first clip, loaded with Glide. Count and item lookup come from ArrayAdapter, which receives
 * the same list in the constructor, while getView reads that list directly. Row views are cached
 * in an UploadTransactionHolder stored as the view tag.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.UploadObject;
import com.eldaza.android.stringr.model.entity.UploadTransaction;

import java.util.List;

import app.logs.StringrLogger;
import app.util.DateFormatter;

public class UploadTransactionAdapter extends ArrayAdapter {
    private int itemLayoutRes;
    private List transactions;
    private LayoutInflater inflater;
    private Context context;

    /**
     * The caller chooses the layout resource, which must contain tvTitle, tvText and ivFrame.
     */
    public UploadTransactionAdapter(Context context, int itemLayoutRes, List transactions) {
        super(context, itemLayoutRes, transactions);
        this.itemLayoutRes = itemLayoutRes;
        this.transactions = transactions;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        UploadTransaction transaction = (UploadTransaction) transactions.get(position);
        // Reuse the view only for the first five rows
        UploadTransactionHolder holder;
        // Every inflated row gets a holder tag, so a reused view can be cast; beyond position 4 a
        // new layout is always inflated.
        if (view != null && position <= 4) {
            holder = (UploadTransactionHolder) view.getTag();
        } else {
            view = inflater.inflate(itemLayoutRes, parent, false);
            holder = new UploadTransactionHolder();
            holder.title = (TextView) view.findViewById(R.id.tvTitle);
            holder.text = (TextView) view.findViewById(R.id.tvText);
            holder.thumbnailFrame = (FrameLayout) view.findViewById(R.id.ivFrame);
            view.setTag(holder);
        }
        holder.text.setText(
                DateFormatter.format(transaction.getDate())
        );
        holder.title.setText(transaction.getTitleLocalized(this.context));

        // Add ImageView inside FrameLayout dynamically
        ImageView imageView = new ImageView(this.context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        );
        // Clearing first leaves exactly one ImageView, so a recycled row does not keep an older
        // thumbnail.
        holder.thumbnailFrame.removeAllViews();
        holder.thumbnailFrame.addView(imageView);
        imageView.setImageBitmap(null);

        List<UploadObject> clips = transaction.getUploadObjectList();

        final String thumbnailUrl;
        // Only the first clip's thumbnail is shown; with no clips the ImageView stays empty and
        // the case is logged.
        if (clips.size() > 0) {
            thumbnailUrl = clips.get(0).getThumbnailUrl();

            // Populate thumbnail
            Glide.with(this.context).load(thumbnailUrl).into(imageView);
        } else {
            StringrLogger.info("Upload object list is empty for transaction " + transaction);
        }
        return view;
    }
}
