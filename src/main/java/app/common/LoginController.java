/*
 * Drives e-mail, phone and Facebook login. login validates the request and sends problems to a
 * LoginDialogListener, or else starts a LoginTask whose LoginRequestCallback gets the server
 * reply. For logins that are not by phone, that callback hands the reply to handleLoginResponse,
 * which checks the token and role, stores the session and user, and completes login, sending any
 * failure back to the same listener.
 */
package app.common;

import android.content.Context;

import api.ApiResult;

import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.User;

import java.util.List;

import app.codec.JsonBodyCodec;
import app.constants.AppConstants;
import app.core.CrashReporter;
import app.persistence.PersistenceManagerProvider;
import app.auth.AuthToken;
import app.session.SessionStore;
import app.tasks.LoginTask;
import app.text.StringUtils;
import app.util.AppUtils;

public class LoginController {

    private void startLoginTask(Context context, LoginRequest request, LoginResultListener listener) {
        // The listener is kept in the callback so handleLoginResponse can report token and role
        // failures to it.
        LoginRequestCallback cb = new LoginRequestCallback(context, R.string.progress_login, request, listener);
        LoginTask loginTask = new LoginTask(context, cb, request);
        loginTask.login();
    }

    public void login(Context context, LoginRequest request) {
        LoginResultListener listener = new LoginDialogListener(context);
        List<LoginRequest.LoginError> errors = request.getLoginErrors();
        // Any validation error stops here: no request is sent, and the listener shows a dialog.
        if (errors.size() > 0) {
            listener.onValidationErrors(errors);
        } else {
            startLoginTask(context, request, listener);
        }
    }

    /**
     * Shows each failure as an error dialog on the given context; with a null context the failure
     * is dropped silently.
     */
    public static class LoginDialogListener implements LoginController.LoginResultListener {

        Context context;

        public LoginDialogListener(Context context) {
            this.context = context;
        }

        @Override
        public void onValidationErrors(List<LoginRequest.LoginError> errors) {
            if (context == null) {
                return;
            }
            // Only one dialog is shown, checked in the order email, password, phone, so a request
            // missing both email and password reports only the email. Duplicate codes in the list
            // make no difference because only contains is used.
            if (errors.contains(LoginRequest.LoginError.ERROR_EMPTY_EMAIL)) {
                DialogHelper utils = new DialogHelper(context);
                utils.showTitledError(R.string.error_title_missing_email, "Please enter your email address.");
            } else if (errors.contains(LoginRequest.LoginError.ERROR_EMPTY_PASSWORD)) {
                DialogHelper utils = new DialogHelper(context);
                utils.showTitledError(R.string.error_title_missing_password, "Please enter your password.");
            } else if (errors.contains(LoginRequest.LoginError.ERROR_EMPTY_PHONE)) {
                DialogHelper utils = new DialogHelper(context);
                utils.showTitledError(com.dorsara.streamer.R.string.error_title_general, "Please enter valid country code and mobile phone number.");
            }
        }

        @Override
        public void onLoginError(LoginRequest.LoginError state) {
            if (context == null) return;

            // Any code other than the three named here, including the validation codes, falls
            // through to the general message.
            if (state == LoginRequest.LoginError.UNAUTHORIZED) {
                DialogHelper utils = new DialogHelper(context);
                utils.showError(context.getString(R.string.unauthorized));
            } else if (state == LoginRequest.LoginError.INVALID_JSON_RESPONSE) {
                DialogHelper utils = new DialogHelper(context);
                utils.showError(context.getString(R.string.error_response_json));
            } else if (state == LoginRequest.LoginError.ROLE_NOT_ALLOWED) {
                DialogHelper utils = new DialogHelper(context);
                utils.showError(context.getString(R.string.error_message_login_invalid_role_iconiq));
            } else {
                DialogHelper utils = new DialogHelper(context);
                utils.showError(context.getString(R.string.error_message_general));
            }
        }
    }

    public static void handleLoginResponse(Context context, LoginRequest request, ApiResult contents, LoginResultListener listener) {
        // Any exception from decoding, token parsing or the storing steps below is reported as
        // INVALID_JSON_RESPONSE.
        try {
            // decoded is what gets stored as the request's authToken, while the raw body also
            // feeds AuthToken, which supplies the role and the saved session.
            String decoded = JsonBodyCodec.decode(contents.getBody());
            AuthToken auth = new AuthToken(contents.getBody());
            // An empty decoded body is treated as a rejected login.
            if (StringUtils.isEmpty(decoded)) {
                listener.onLoginError(LoginRequest.LoginError.UNAUTHORIZED);
            } else if (!AppConstants.isValid(auth.getRole())) {
                listener.onLoginError(LoginRequest.LoginError.ROLE_NOT_ALLOWED);
            } else {
                SessionStore.saveSession(context, auth);
                request.setAuthToken(decoded);
                final User user = new User(request);

                UserSession.getInstance().setUser(context, user);

                PersistenceManagerProvider.getManager().clearAll();

                CrashReporter.getInstance().setUserInfo(user);
                AppUtils.completeLogin(context);
            }
        } catch (Exception e) {
            listener.onLoginError(LoginRequest.LoginError.INVALID_JSON_RESPONSE);
        }
    }

    /**
     * Callbacks for validation errors found before sending and for errors found after the server
     * has replied.
     */
    public interface LoginResultListener {
        void onValidationErrors(List<LoginRequest.LoginError> errors);
        void onLoginError(LoginRequest.LoginError error);
    }
}
