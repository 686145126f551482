package app.profile;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base for profile screens. The defaults give no title, no subtitle and no back button;
 * subclasses override what they show.
 */
public class ScreenFragment extends Fragment
{
    public String getTitle(Context context) {
        return null;
    }

    public boolean showsBackButton() {
        return false;
    }

    public View.OnClickListener getRightBarButtonListener() {
        return null;
    }

    public String getSubtitle(Context context) { return null;}

}
