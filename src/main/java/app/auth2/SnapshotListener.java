/*
 * Watches the messages collection for the new-message watch set up by listenForNewMessages. Each
 * snapshot is compared against the count taken when the watch started. An error from the listener
 * is passed on as its message text.
 */
package app.auth2;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

class SnapshotListener implements EventListener<QuerySnapshot> {
    final ChatRepository repository;
    final int count;
    final ChatRepository.NewMessageCallback callback;
    final ErrorCallback errorCallback;

    SnapshotListener(
            ChatRepository repository,
            int count,
            ChatRepository.NewMessageCallback callback,
            ErrorCallback errorCallback
    ){
        this.repository = repository;
        this.count = count;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onEvent(
            QuerySnapshot value, FirebaseFirestoreException e
    ) {
        if (e == null) {
            int newCount = value.size();
            // The start count never moves, so once the collection has grown, every later snapshot
            // fires the callback again. For example, a start of 5 with later snapshots of 6 and 6
            // fires twice.
            if (newCount > count) {
                callback.onNewMessage();
            }
        } else {
            errorCallback.onError(e.getMessage());
        }
    }

}
