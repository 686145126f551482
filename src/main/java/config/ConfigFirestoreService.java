package config;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.function.Consumer;

import app.streaming.StreamingConfigUpdate;

/**
 * Listens to the account's streaming config document, streaming_config_<environment>/<accountId>,
 * and hands each version of it on as an update.
 */
public class ConfigFirestoreService {
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final String environmentName;
    private final String accountId;
    private ListenerRegistration registration;

    public ConfigFirestoreService(String environmentName, String accountId) {
        this.environmentName = environmentName;
        this.accountId = accountId;
    }

    /**
     * A missing document gives a null update.
     */
    public void listenForUpdates(Consumer<StreamingConfigUpdate> onUpdate, Consumer<String> onError) {
        stopListening();
        registration = firestore.collection("streaming_config_" + environmentName)
                .document(accountId)
                .addSnapshotListener((DocumentSnapshot snapshot, com.google.firebase.firestore.FirebaseFirestoreException e) -> {
                    if (e != null) {
                        onError.accept(e.getMessage());
                    } else if (snapshot == null || !snapshot.exists()) {
                        onUpdate.accept(null);
                    } else {
                        onUpdate.accept(StreamingConfigUpdate.fromMap(snapshot.getData()));
                    }
                });
    }

    public void stopListening() {
        if (registration != null) {
            registration.remove();
            registration = null;
        }
    }
}
