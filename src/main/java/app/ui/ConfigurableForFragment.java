package app.ui;

import android.view.View;

import app.profile.ScreenFragment;

/**
 * The host's title bar, set up for the screen that is showing (callbacks, app.holder and app.ui
 * named it ConfigurableForFragment). The left icon is a back button when
 * ScreenFragment.showsBackButton is true.
 */
public interface ConfigurableForFragment {
    void applyScreen(ScreenFragment fragment);

    void setMenuClickListener(View.OnClickListener listener);
}
