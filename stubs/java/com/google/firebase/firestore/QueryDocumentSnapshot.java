// Stand-in for Cloud Firestore's QueryDocumentSnapshot (see FirebaseFirestore): one document's fields.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class QueryDocumentSnapshot {
    private final Map<String, Object> data;

    QueryDocumentSnapshot(Map<String, Object> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, Object> getData() {
        return new HashMap<>(data);
    }
}
