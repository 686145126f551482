package app.util;

import android.app.Activity;
import android.view.View;

import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;

import app.common.DialogHelper;
import app.profile.LoginFragment;

public final class LoginDialogs {

    private LoginDialogs() {
    }

    /**
     * Tells the user that the action needs a login; the login button runs onLogin.
     */
    public static void showLoginDialog(Activity activity, View.OnClickListener onLogin) {
        new DialogHelper(activity).showCustomDialog(R.string.login_required_title,
                activity.getString(R.string.login_required_message),
                R.string.menu_login, onLogin, R.string.btn_cancel, null);
    }

    /**
     * The same dialog; its login button opens the login screen.
     */
    public static void showLoginDialog(MainActivity activity) {
        showLoginDialog(activity, v -> activity.selectFragmentClass(LoginFragment.class));
    }
}
