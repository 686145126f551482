/*
 * Shows a list of Request objects as rows, followed by one extra closing row that offers an upload
 * action and, for an empty list, an empty-list message. getCount reports one more than the list
 * size, and getView picks the closing row when the position equals that size. Request rows keep
 * their views in a RequestRowHolder set as the view tag. They show the title, a 1-based number, an
 * optional price, the time to the deadline and a formatted address. The upload action sends
 * logged-out users to a login dialog and all others to UploadFragment through the MainActivity.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.Request;

import java.util.List;

import app.common.UserSession;
import app.location.AddressFormatter;
import app.profile.UploadFragment;
import app.util.LoginDialogs;

public class RequestListAdapter extends BaseAdapter {
    private final MainActivity activity;
    /**
     * Raw list whose entries getView casts to Request; its size decides where the closing row
     * sits.
     */
    private final List requests;
    private final LayoutInflater inflater;
    private final int itemLayoutRes;
    private final int lastRowLayoutRes;

    public RequestListAdapter(MainActivity activity, List requests) {
        this.activity = activity;
        this.itemLayoutRes = R.layout.list_item_request;
        this.lastRowLayoutRes = R.layout.list_item_request_last_row;
        this.requests = requests;
        this.inflater = LayoutInflater.from(activity);
    }

    private String formatTimeLeft(Request req) {
        // Deadline and current time are compared as epoch milliseconds; a deadline that is now or
        // already past yields the expired text.
        long timeLeft = req.getDeadline() - System.currentTimeMillis();
        return timeLeft <= 0 ?
                activity.getString(R.string.request_expired)
                : formatTimeSpan(timeLeft);
    }

    /**
     * Picks a single unit: whole days if there are any, else hours, else minutes. Example: 5.5
     * hours is 19,800,000 ms, giving hours 5 and days 0, so the hours text with 5. The minutes
     * text is reached only when total hours is 0, so minutes stay below 60.
     */
    private String formatTimeSpan(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = seconds / 3600;
        long days = hours / 24;
        long hoursInRemainingDay = hours % 24;

        return days > 0 ?
                activity.getString(R.string.request_time_left_days, days)
                : hoursInRemainingDay > 0 ?
                activity.getString(R.string.request_time_left_hours, hoursInRemainingDay)
                : activity.getString(R.string.request_time_left_minutes, minutes);
    }

    private void onUploadClick(View view) {
        if (UserSession.isLoggedOut(activity)) {
            LoginDialogs.showLoginDialog(activity);
        } else {
            activity.selectFragmentClass(UploadFragment.class);
        }
    }

    @Override
    public int getCount() {
        int requestsCount = this.requests.size();
        // One slot beyond the requests holds the closing upload row, so an empty list still shows
        // one row.
        return requestsCount + 1;
    }

    @Override
    public Object getItem(int position) {
        return requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Last row
        if (position == this.requests.size()) {
            // The closing row is always inflated fresh, whatever view is passed in, and is left
            // without a tag.
            view = this.inflater.inflate(this.lastRowLayoutRes, parent, false);
            TextView tvUpload = view.findViewById(R.id.tvUpload);
            TextView tvEmpty = view.findViewById(R.id.tvEmpty);

            tvUpload.setOnClickListener(v -> onUploadClick(v));

            if (this.requests.size() == 0) {
                tvEmpty.setVisibility(View.VISIBLE);
            } else {
                tvEmpty.setVisibility(View.GONE);
            }

        } else {
            // Build view
            RequestRowHolder row;
            final Request req = (Request) this.requests.get(position);
            final AddressFormatter addrFormatter = new AddressFormatter(req);

            // A recycled closing row carries no tag, so it is inflated anew rather than cast to a
            // holder.
            if ((view == null) || (view.getTag() == null)) {
                view = this.inflater.inflate(this.itemLayoutRes, parent, false);
                row = new RequestRowHolder();
                row.title = view.findViewById(R.id.tvTitle);
                row.price = view.findViewById(R.id.tvPrice);
                row.rowNumber = view.findViewById(R.id.tvRowNumber);
                row.daysLeft = view.findViewById(R.id.tvDaysLeft);
                row.milesTo = view.findViewById(R.id.tvMilesTo);
                row.rowLayout = view.findViewById(R.id.llRow);

                view.setTag(row);
            } else {
                row = (RequestRowHolder) view.getTag();
            }

            row.title.setText(req.getTitleLocalized(activity));
            // Row numbers are 1-based.
            row.rowNumber.setText(String.valueOf(position + 1));

            // has amount and currency?
            if (req.getAmount() != null && req.getAmount().doubleValue() != 0.0 && req.getCurrency() != null) {
                row.price.setVisibility(View.VISIBLE);
                String priceFormatted = req.getPriceFormatted();
                row.price.setText(priceFormatted);
            } else {
                // INVISIBLE, so the price keeps its space and the row layout does not shift.
                row.price.setVisibility(View.INVISIBLE);
            }

            // store the position on both TextViews
            row.milesTo.setTag(
                    Integer.valueOf(position)
            );
            row.daysLeft.setTag(
                    Integer.valueOf(position)
            );
            String daysLeftValue = formatTimeLeft(req);
            row.daysLeft.setText(daysLeftValue);
            // The address text comes from an AddressFormatter built for this row from this
            // request.
            String milesToValue = addrFormatter.formatAddress(activity, req.getAddress());
            row.milesTo.setText(milesToValue);
        }

        return view;
    }
}
