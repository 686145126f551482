package app.auth2;

import com.eldaza.android.stringr.R;

/**
 * The chat's layouts, read by ChatFragment and MessageAdapter.
 */
public abstract class ViewLayouts {
    public static final int fragment_chat = R.layout.fragment_chat;
    public static final int list_item_message_me = R.layout.list_item_message_me;
    public static final int list_item_message_them = R.layout.list_item_message_them;
}
