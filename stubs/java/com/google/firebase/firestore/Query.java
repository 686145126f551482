// Stand-in for Cloud Firestore's Query (see FirebaseFirestore): the documents of one collection, optionally ordered by
// one field (documents without it are left out, as Firestore does). Snapshots reach listeners on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Comparator;
import java.util.List;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final String orderField;
    private final Direction direction;

    Query(FirebaseFirestore firestore, String path, String orderField, Direction direction) {
        this.firestore = firestore;
        this.path = path;
        this.orderField = orderField;
        this.direction = direction;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        // Replaces any earlier ordering, whereas Firestore adds a further sort key.
        return new Query(firestore, path, field, direction);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        // Never passes an error, unlike Firestore, which can report one such as a denied
        // permission.
        return firestore.listen(path, () -> listener.onEvent(snapshot(), null));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private QuerySnapshot snapshot() {
        List<QueryDocumentSnapshot> documents = firestore.documents(path);
        if (orderField != null) {
            documents.removeIf(document -> document.getData().get(orderField) == null);
            Comparator<QueryDocumentSnapshot> order =
                    Comparator.comparing(document -> (Comparable) document.getData().get(orderField));
            documents.sort(direction == Direction.ASCENDING ? order : order.reversed());
        }
        return new QuerySnapshot(documents);
    }
}
