/*
 * Handles the one-time fetch made by listenForNewMessages. It calls onNewMessage once when the
 * fetched document count is above the count taken when the watch started. Otherwise it passes the
 * fetch's error text on.
 */
package app.auth2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QuerySnapshot;

class CompleteListener implements OnCompleteListener {
    final ChatRepository repository;
    final int count;
    final ChatRepository.NewMessageCallback callback;
    final ErrorCallback errorCallback;

    CompleteListener(
            ChatRepository repository,
            int count,
            ChatRepository.NewMessageCallback callback,
            ErrorCallback errorCallback
    ) {
        this.repository = repository;
        this.count = count;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            int newCount = ((QuerySnapshot) task.getResult()).size();
            // With a start count of 5, a fetch of 6 documents fires the callback, while a fetch of
            // 5 or 4 does not.
            if (newCount > count) {
                callback.onNewMessage();
            }
        } else {
            errorCallback.onError(task.getException().getMessage());
        }
    }

}
