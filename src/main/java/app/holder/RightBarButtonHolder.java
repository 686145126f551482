package app.holder;

/**
 * The host's action button at the right of the title bar (app.holders and app.ui named it too).
 */
public interface RightBarButtonHolder {
    void setRightBarButtonEnabled(boolean enabled);
}
