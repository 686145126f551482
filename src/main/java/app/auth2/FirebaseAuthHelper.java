/*
 * Signs in to Firebase Authentication with a custom token and reports the result through
 * callbacks; it also exposes sign-in state and sign-out on the shared FirebaseAuth instance.
 * signIn calls isSignedIn first, so an existing session is reported as success and is never
 * replaced by the new token.
 */
package app.auth2;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class FirebaseAuthHelper {

    public void signIn(Activity activity, String firebaseToken, SuccessCallback successCallback, ErrorCallback errorCallback) {
        if (isSignedIn()) {
            successCallback.onSuccess();
            return;
        }

        // Checked only after the signed-in check, so a null token still succeeds when a user is
        // already signed in.
        if (firebaseToken == null) {
            errorCallback.onError("Firebase custom token is null. Cannot authenticate without a firebase token.");
            return;
        }

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signInWithCustomToken(firebaseToken)
                .addOnCompleteListener(activity, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            successCallback.onSuccess();
                        } else {
                            errorCallback.onError(task.getException().getMessage());
                        }
                    }
                });
    }

    public boolean isSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    public interface SuccessCallback {
        void onSuccess();
    }
}
