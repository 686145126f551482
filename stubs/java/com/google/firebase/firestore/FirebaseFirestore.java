// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here): a document store kept in this
// process's memory, with only the members the app calls. Documents of a collection are listed by their id, as Firestore
// does; a FieldValue.serverTimestamp() is stored as the time of the write.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final Map<String, List<Runnable>> listeners = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    synchronized List<QueryDocumentSnapshot> documents(String path) {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        for (Map<String, Object> data : collections.getOrDefault(path, new TreeMap<>()).values()) {
            documents.add(new QueryDocumentSnapshot(data));
        }
        return documents;
    }

    synchronized Map<String, Object> document(String path, String id) {
        return collections.getOrDefault(path, new TreeMap<>()).get(id);
    }

    DocumentReference add(String path, Map<String, Object> data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
        }
        set(path, id.toString(), data);
        return new DocumentReference(this, path, id.toString());
    }

    void set(String path, String id, Map<String, Object> data) {
        Map<String, Object> stored = new HashMap<>(data);
        stored.replaceAll((key, value) -> value instanceof FieldValue ? Timestamp.now() : value);
        List<Runnable> toNotify;
        synchronized (this) {
            collections.computeIfAbsent(path, p -> new TreeMap<>()).put(id, stored);
            toNotify = new ArrayList<>(listeners.getOrDefault(path, new ArrayList<>()));
        }
        for (Runnable listener : toNotify) {
            listener.run();
        }
    }

    /**
     * Runs deliver on the main thread now and after each write to the collection, until the registration is removed.
     */
    ListenerRegistration listen(String path, Runnable deliver) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        Runnable onChange = () -> mainThread.post(deliver);
        addListener(path, onChange);
        onChange.run();
        return () -> {
            removeListener(path, onChange);
            mainThread.removeCallbacks(deliver);
        };
    }

    private synchronized void addListener(String path, Runnable listener) {
        listeners.computeIfAbsent(path, p -> new ArrayList<>()).add(listener);
    }

    private synchronized void removeListener(String path, Runnable listener) {
        listeners.getOrDefault(path, new ArrayList<>()).remove(listener);
    }
}
