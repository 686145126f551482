// Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore): a path such as "chat_x/42/messages".
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null, null);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path, id);
    }

    /**
     * Writes at once and returns an already completed task, unlike Firestore.
     */
    public Task<DocumentReference> add(Map<String, Object> data) {
        return Tasks.forResult(firestore.add(path, data));
    }
}
