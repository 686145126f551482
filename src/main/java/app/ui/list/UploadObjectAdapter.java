/*
 * Shows one thumbnail per UploadObject in the list, loading its thumbnail URL with Glide into an
 * ImageView created on every bind. Recycled row layouts are reused, but the frame is cleared each
 * time so it holds only the new image.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.UploadObject;

import java.util.List;

import app.logs.StringrLogger;

public class UploadObjectAdapter extends BaseAdapter {
    private Context context;
    private List objects;
    private int itemLayoutRes;
    private LayoutInflater inflater;

    public UploadObjectAdapter(Context context, List objects) {
        this.context = context;
        this.itemLayoutRes = R.layout.list_item_upload_object;
        this.objects = objects;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.objects.size();
    }

    @Override
    public Object getItem(int position) {
        return this.objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // No holder is kept, so the frame is looked up again on every call, for new and recycled
        // rows alike.
        if (view == null) {
            view = this.inflater.inflate(this.itemLayoutRes, parent, false);
        }
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.ivFrame);

        // Add ImageView inside FrameLayout dynamically
        ImageView imageView = new ImageView(this.context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        );
        // Clearing first drops the ImageView from the previous bind, so recycled rows never stack
        // images.
        frameLayout.removeAllViews();
        frameLayout.addView(imageView);
        imageView.setImageBitmap(null);

        // only load the image while the activity is still alive
        try {
            // The context must be an Activity: any other kind fails the cast, the catch below logs
            // it, and the thumbnail stays empty.
            if (this.context != null && !((Activity) this.context).isFinishing() && !((Activity) this.context).isDestroyed()) {
                Glide.with(this.context).load(((UploadObject) this.objects.get(position)).getThumbnailUrl()).into(imageView);
            }
        } catch (Exception e) {
            // Load errors are logged and the row is still returned, just without an image.
            StringrLogger.errorWithCause("Error in UploadObjectAdapter.getView when loading the image", e);
        }

        return view;
    }
}
