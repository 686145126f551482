package app.holder;

/**
 * A host that can hide the soft keyboard.
 */
public interface KeyboardHolder {
    void hideKeyboard();
}
