// Stand-in for Cloud Firestore's DocumentSnapshot (see FirebaseFirestore): one document's fields at one moment, or none.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data == null ? null : new HashMap<>(data);
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * Null when the document does not exist.
     */
    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }
}
