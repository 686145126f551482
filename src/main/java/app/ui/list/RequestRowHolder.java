/*
 * Caches one request row's views so RequestListAdapter looks them up once per inflation.
 */
package app.ui.list;

import android.widget.LinearLayout;
import android.widget.TextView;

public class RequestRowHolder {
    public TextView title;
    public TextView price;
    public TextView rowNumber;
    public TextView daysLeft;
    public TextView milesTo;
    public LinearLayout rowLayout;

}
