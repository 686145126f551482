package com.facebook.login.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's login button (Facebook sign-in is not rebuilt). A tap signs in
 * the account that the system property stringr.facebook.email names (stringr.facebook.name gives
 * its name): the token is "fb-" and the account id, the id is derived from the e-mail, and the
 * registered callback gets the result at once. With no account set the callback gets an error.
 */
public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Continue with Facebook");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(24, 119, 242));
        setOnClickListener(v -> signIn());
    }

    public void setPermissions(String... permissions) {
    }

    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void signIn() {
        if (callback == null) {
            return;
        }
        String email = System.getProperty("stringr.facebook.email");
        if (email == null) {
            callback.onError(new FacebookException("No Facebook account is set."));
            return;
        }
        String userId = Integer.toHexString(email.hashCode());
        AccessToken token = new AccessToken("fb-" + userId, userId);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}
