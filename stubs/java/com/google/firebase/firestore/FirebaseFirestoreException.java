// Stand-in for Cloud Firestore's FirebaseFirestoreException (see FirebaseFirestore); the in-memory store raises none.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
}
