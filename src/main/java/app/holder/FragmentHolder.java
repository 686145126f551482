package app.holder;

import androidx.fragment.app.Fragment;

/**
 * A host that puts a screen into its container (app.holders named it too); addToBackStack lets
 * Back return to the screen below.
 */
public interface FragmentHolder {
    void showFragment(Fragment fragment, boolean addToBackStack);
}
