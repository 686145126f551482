// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, a sign-in service, not served here): it
// signs in with the custom token it is given (a blank one fails) and keeps that user until signOut.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        if (token.trim().isEmpty()) {
            result.setException(new FirebaseException("The custom token is empty."));
        } else {
            currentUser = new FirebaseUser();
            result.setResult(new AuthResult() { });
        }
        return result.getTask();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
