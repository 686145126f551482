// Stand-in for Firebase Authentication's FirebaseUser (see FirebaseAuth): the signed-in user; the app reads nothing
// from it.
package com.google.firebase.auth;

public class FirebaseUser {
}
