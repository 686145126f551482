/*
 * Feeds ChatMessage items to a RecyclerView, showing each as a sender-and-time line plus the text.
 * The view type picks the "me" layout for the current user's messages and the "them" layout for
 * others. ChatFragment replaces the whole list through setMessages on every snapshot.
 */
package app.auth2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {
    private List<ChatMessage> messages = new ArrayList<ChatMessage>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        TextView messageText;
        TextView dateText;

        public ViewHolder(View view) {
            super(view);
            root = view;
            messageText = view.findViewById(ViewIds.tvMessage);
            dateText = view.findViewById(ViewIds.tvDate);
        }

    }

    /**
     * View types from getItemViewType; onCreateViewHolder maps them to the two item layouts.
     */
    public static final int OUTGOING = 0;
    public static final int INCOMING = 1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((ViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).isFromCurrentUser() ? OUTGOING : INCOMING;
    }

    public void bindMessage(ViewHolder holder, int index) {
        ChatMessage message = messages.get(index);
        holder.dateText.setText(
                message.senderName + ", " + message.formatTimestamp()
        );
        holder.messageText.setText(message.getText());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView;
        // OUTGOING, and any unknown type, fall to the default branch and use the "me" layout.
        switch (viewType) {
            case INCOMING :
                mView = LayoutInflater.from(parent.getContext()).inflate(
                        ViewLayouts.list_item_message_them,
                        parent,
                        false
                );
                return new ViewHolder(mView);
            default:
                mView = LayoutInflater.from(parent.getContext()).inflate(
                        ViewLayouts.list_item_message_me,
                        parent,
                        false
                );
        }
        return new ViewHolder(mView);
    }

    /**
     * Keeps the given list itself and redraws every row. The caller should not change that list
     * afterwards without calling this again.
     */
    public void setMessages(List<ChatMessage> newMessages) {
        this.messages = newMessages;
        notifyDataSetChanged();
    }

    // region Public

    @Override
    public int getItemCount() {
        return messages.size();
    }


    // endregion
}
