package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaza.android.stringr.R;

import java.util.List;

import app.core.MenuItem;

/**
 * Rows of the drawer menu: each MenuItem's icon and title.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {

    public MenuAdapter(Context context, List<MenuItem> items) {
        super(context, R.layout.list_item_menu, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_menu, parent, false);
        MenuItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.ivMenuIcon)).setImageResource(item.getIconRes());
        ((TextView) row.findViewById(R.id.tvMenuTitle)).setText(item.getTitle());
        return row;
    }
}
