/*
 * Holds the fixed settings for one chat session: who the user is, which request and environment
 * the chat belongs to, and the token used to sign in to Firebase.
 */
package app.auth2;

import java.io.Serializable;

/**
 * Serializable so that ChatFragment.newInstance can put it into the fragment's argument Bundle
 * with putSerializable and read it back after the fragment is recreated.
 */
public class ChatConfig implements Serializable {
    private String userId;
    private String userName;
    private String requestId;
    private String environmentName;
    /**
     * Passed to FirebaseAuthHelper.signIn by ChatFragment.initChat. Neither null check in
     * ChatFragment tests it, so it may be null.
     */
    private String firebaseToken;

    public ChatConfig(String userId, String userName, String requestId, String environmentName, String firebaseToken) {
        this.userId = userId;
        this.userName = userName;
        this.requestId = requestId;
        this.environmentName = environmentName;
        this.firebaseToken = firebaseToken;
    }

    @Override
    public String toString() {
        return "ChatConfig{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", requestId='" + requestId + '\'' +
                ", environmentName='" + environmentName + '\'' +
                ", firebaseToken='" + firebaseToken + '\'' +
                '}';
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
