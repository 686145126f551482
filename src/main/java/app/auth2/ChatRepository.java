package app.auth2;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes one chat's Firestore messages. It holds at most one snapshot listener, and each
 * listen call replaces the previous one.
 */
public class ChatRepository {
    FirebaseFirestore firestore;
    ListenerRegistration listener;
    /** True from watchNewMessages until stopListening. */
    private boolean watching;
    CollectionReference messages;
    ChatConfig config;

    public interface CountCallback {
        void onCount(int count);
    }

    public interface NewMessageCallback {
        void onNewMessage();
    }

    public interface MessagesCallback {
        void onMessages(List<ChatMessage> messages);
    }

    public ChatRepository(ChatConfig config) {
        firestore = FirebaseFirestore.getInstance();
        this.config = config;
        // The path is chat_<environment>/<requestId>/messages; a null part becomes the text
        // "null".
        messages = firestore.collection(
                "chat_"
                        + config.getEnvironmentName()
                        + "/"
                        + config.getRequestId()
                        + "/messages"
        );
    }

    /**
     * Both checks compare against the same fixed count; the one-off get reports messages already
     * past it without waiting for a change.
     */
    private void listenForNewMessages(
            NewMessageCallback callback, ErrorCallback errorCallback, int count
    ) {
        // Stop listening for old
        stopListening();

        // Listen for new messages
        listener = messages.addSnapshotListener(new SnapshotListener(this, count, callback, errorCallback));

        // Quickly check for current new messages too
        messages.get().addOnCompleteListener(new CompleteListener(this, count, callback, errorCallback));
    }

    private static void reportError(ErrorCallback errorCallback, String errorMessage) {
        errorCallback.onError(errorMessage);
    }

    // region Public

    /**
     * Get the current number of messages in this chat. Used to quickly check for new messages.
     *
     * @param callback      Callback returns count.
     * @param errorCallback Called on any error.
     */
    public void countMessages(final CountCallback callback, final ErrorCallback errorCallback) {
        messages.get().addOnCompleteListener(
                new OnCompleteListener() {
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            // size counts all documents, including ones ChatMessage cannot parse.
                            int newCount = ((QuerySnapshot) task.getResult()).size();
                            callback.onCount(newCount);
                        } else {
                            errorCallback.onError(task.getException().getMessage());
                        }
                    }
                }
        );
    }

    public void sendMessage(String text) {
        Date now = new Date();
        // The id is the local send time in milliseconds and the role is always "provider"; the
        // stored timestamp comes from the server instead.
        ChatMessage message = new ChatMessage(
                now.getTime(),
                config.getUserName(),
                text,
                config.getUserId(),
                "provider",
                now
        );
        // The returned task is not observed.
        messages.add(message.toFirestoreMap());
    }

    /**
     * Listen to this chat's messages.
     *
     * @param callback      Called with all messages, sorted by time, on every change.
     * @param errorCallback Called on any error.
     */
    public void listenMessages(final MessagesCallback callback, final ErrorCallback errorCallback) {
        // Stop listening for old
        stopListening();

        // Listen for new messages
        listener = messages.addSnapshotListener(
                new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(
                            QuerySnapshot value, FirebaseFirestoreException e
                    ) {
                        // On error the snapshot is not used; only the exception's message is
                        // passed on.
                        if (e == null) {
                            List<ChatMessage> messages = new ArrayList<ChatMessage>();
                            for (QueryDocumentSnapshot doc : value) {
                                // Documents that fail to parse are logged and skipped, so one bad
                                // message doesn't drop the whole list.
                                try {
                                    // A pending server timestamp reads as null, so that message
                                    // throws and is skipped until the server confirms it.
                                    ChatMessage msg = new ChatMessage(doc.getData(), config.getUserId());
                                    messages.add(msg);
                                } catch (Exception error) {
                                    Log.e("CHAT", "Invalid message: ", error);
                                }
                            }
                            Collections.sort(
                                    messages,
                                    new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            return compareMessages((ChatMessage) o1, (ChatMessage) o2);
                                        }

                                        public int compareMessages(ChatMessage msg1, ChatMessage msg2) {
                                            // Collections.sort is stable, so messages with equal
                                            // timestamps keep snapshot order.
                                            return msg1.timestamp.compareTo(msg2.timestamp);
                                        }
                                    }
                            );
                            callback.onMessages(messages);
                        } else {
                            errorCallback.onError(e.getMessage());
                        }
                    }
                }
        );
    }

    /**
     * Listen to this chat to get notified when there is a new message.
     *
     * @param callback      Called when the number of messages grows.
     * @param errorCallback Called on any error.
     */
    public void watchNewMessages(
            final NewMessageCallback callback, final ErrorCallback errorCallback
    ) {
        /* Get current number of messages. If they increase then notify new messages. */
        watching = true;
        countMessages(
                new CountCallback() {
                    // The count is taken once and never updated, so every later event above this
                    // baseline fires again.
                    @Override
                    public void onCount(int count) {
                        // A stopListening call while the count was pending cancels the watch.
                        if (!watching) {
                            return;
                        }
                        //Listen for new messages
                        listenForNewMessages(callback, errorCallback, count);
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        reportError(errorCallback, errorMessage);
                    }
                }
        );
    }

    /**
     * Also cancels a watch whose first count is still pending. Repeated calls are harmless.
     */
    public void stopListening() {
        watching = false;
        if (listener != null) {
            listener.remove();
            // Clear old listener
            listener = null;
        }
    }
    // endregion
}
