// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore): one document of a collection, by its id.
// Its listener gets the document as it is now, then again after each write to the collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String path, String id) {
        this.firestore = firestore;
        this.path = path;
        this.id = id;
    }

    /**
     * Stores the document under this id, in place of any before it, and tells the collection's listeners.
     */
    public Task<Void> set(Map<String, Object> data) {
        firestore.set(path, id, data);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, () -> listener.onEvent(new DocumentSnapshot(firestore.document(path, id)), null));
    }
}
