/*
 * Gets the login server reply behind a progress dialog and routes it. Known error codes open the
 * matching screen or error dialog, phone logins go on to verification, and other logins are
 * completed by LoginController.handleLoginResponse.
 */
package app.common;

import android.content.Context;

import api.ApiResult;
import api.ApiCall;

import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.async.framework.ProgressDialogListener;
import com.eldaza.android.stringr.model.entity.LoginType;

public class LoginRequestCallback extends ProgressDialogListener {

    LoginRequest request;
    LoginController.LoginResultListener listener;

    public LoginRequestCallback(Context context, int progressResId, LoginRequest request, LoginController.LoginResultListener listener) {
        super(context, progressResId);
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onError(String response, ApiResult error, ApiCall failure) {
        if (context == null) {
            return;
        }
        // The first two branches cast context to MainActivity, so this callback must be built with
        // that activity. Any other code, or a listed code with a different login type, shows the
        // server's response text.
        if ("PhoneNumberNotVerified".equals(error.getCode())) {
            ((MainActivity) context).openPhoneVerification(request, true);
        } else if ("UserNotFound".equals(error.getCode()) && request.getLoginType() == LoginType.FACEBOOK) {
            ((MainActivity) context).openFacebookRegistration(request);
        }  else if ("PhoneNumberNotFound".equals(error.getCode()) && request.getLoginType() == LoginType.PHONE_NUMBER) {
            new DialogHelper(context).showErrorResource(R.string.error_login_phone_number_not_found);
        } else if ("MultipleAccount".equals(error.getCode()) && request.getLoginType() == LoginType.PHONE_NUMBER) {
            new DialogHelper(context).showErrorResource(R.string.error_login_phone_number_multiple_accounts);
        } else {
            new DialogHelper(context).showError(response);
        }
    }

    @Override
    public void onSuccess(ApiResult response) {
        // super.onSuccess() runs even when the context is null, because it comes before the check.
        super.onSuccess();
        if (context == null) {
            return;
        }
        if (request.getLoginType() == LoginType.PHONE_NUMBER) {
            // phone number login continues with phone verification
            ((MainActivity) context).openPhoneVerification(request, false);
        } else {
            // user entered e-mail or Facebook, we can login directly
            LoginController.handleLoginResponse(context, request, response, listener);
        }
    }
}
