// Stand-in for Firebase Authentication's AuthResult (see FirebaseAuth): the outcome of a sign-in; the app reads
// nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}
