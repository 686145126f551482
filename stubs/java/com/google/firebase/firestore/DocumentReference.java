// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore): one document of a collection, by its id.
// Its listener gets the document as it is now, then again after each write to the collection.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String path, String id) {
        this.firestore = firestore;
        this.path = path;
        this.id = id;
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        Runnable deliver = () -> listener.onEvent(new DocumentSnapshot(firestore.document(path, id)), null);
        Runnable onChange = () -> mainThread.post(deliver);
        firestore.addListener(path, onChange);
        onChange.run();
        return () -> {
            firestore.removeListener(path, onChange);
            mainThread.removeCallbacks(deliver);
        };
    }
}
