// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore): what an add yields; the app reads nothing
// from it.
package com.google.firebase.firestore;

public class DocumentReference {
}
