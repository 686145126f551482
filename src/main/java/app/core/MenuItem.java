/*
 * Builds the navigation menu, where each entry pairs a localized title and an icon resource with
 * the fragment class it opens. getMenuItems picks the logged-out or logged-in list by whether a
 * user is stored, then drops the logs entry unless the logs menu is enabled. Titles are resolved
 * from the given Context at build time, so each call builds fresh entries.
 */
package app.core;

import android.content.Context;

import com.eldaza.android.stringr.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.constants.AppConstants;
import app.persistence.PersistenceManagerProvider;
import app.profile.LoginFragment;
import app.profile.LogsFragment;
import app.profile.MoreInfoFragment;
import app.profile.ProfileFragment;
import app.profile.RegisterFragment;
import app.profile.RequestListFragment;
import app.profile.UploadFragment;
import app.profile.UploadListFragment;

public class MenuItem
{
    private final int iconRes;
    private String title;
    private final Class targetClass;

    private MenuItem(String title, int iconRes, Class targetClass)
    {
        this.iconRes = iconRes;
        this.title = title;
        this.targetClass = targetClass;
    }

    /**
     * Returns a fixed-size list from Arrays.asList, which getMenuItems copies before removing
     * anything.
     */
    private static List buildLoggedInMenu(Context context)
    {
        return Arrays.asList(
            // fragements available to the mobile user
            new MenuItem(context.getString(R.string.menu_request),
                R.drawable.glyph_request, RequestListFragment.class),
            new MenuItem(context.getString(R.string.menu_upload),
                R.drawable.glyph_camera, UploadFragment.class),
            new MenuItem(context.getString(R.string.menu_uploads),
                R.drawable.glyph_play, UploadListFragment.class),

            new MenuItem(context.getString(R.string.menu_profile),
                R.drawable.glyph_person, ProfileFragment.class),

            new MenuItem(context.getString(R.string.menu_info),
                R.drawable.glyph_info, MoreInfoFragment.class),
            // last item, removed when the logs menu is disabled
            new MenuItem(context.getString(R.string.menu_logs),
                R.drawable.glyph_l, LogsFragment.class));
    }

    public static List getMenuItems(Context context)
    {
        // Copying into an ArrayList makes removal possible, since remove on the fixed-size
        // logged-in list would throw UnsupportedOperationException.
        List menuItems = new ArrayList(PersistenceManagerProvider.getInstance().getUser(context) == null ? buildLoggedOutMenu(context) : buildLoggedInMenu(context));
        if (!AppConfig.isLogsMenuEnabled()) {
            // Relies on the logs entry being last in both lists. For example, logged out in debug
            // mode: 5 entries, register removed leaves 4, logs removed leaves 3.
            menuItems.remove(menuItems.size() - 1);
        }
        return menuItems;
    }

    private static List buildLoggedOutMenu(Context context)
    {
        List menuItems = new ArrayList(Arrays.asList(
            // fragments available before user logs in
            new MenuItem(context.getString(R.string.menu_login),
                R.drawable.glyph_play, LoginFragment.class),
            new MenuItem(context.getString(R.string.menu_register),
                R.drawable.glyph_person, RegisterFragment.class),
            new MenuItem(context.getString(R.string.menu_request),
                R.drawable.glyph_request, RequestListFragment.class),

            new MenuItem(context.getString(R.string.menu_info),
                R.drawable.glyph_info, MoreInfoFragment.class),
            new MenuItem(context.getString(R.string.menu_logs),
                R.drawable.glyph_l, LogsFragment.class)));

        if (AppConstants.debugMode) {
            // Index 1 is the register entry, so debug builds offer login but not registration.
            // Inserting an entry before it would change which one is removed.
            menuItems.remove(1);
        }

        return menuItems;
    }

    public Class getTargetClass()
    {
        return targetClass;
    }

    public int getIconRes()
    {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
}
