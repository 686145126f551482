/*
 * Validates profile edits locally and sends each valid one to the server, returning a LiveData
 * that carries a ServerResult. Most public methods hand a validator's answer to
 * requestProfileUpdate. A non-null answer comes back at once in an already-set LiveData and no
 * request is made. A null answer lets a UserFieldUpdateRequest run, and its response then passes
 * through mapRequestError, which picks title and message texts by endpoint path. Account deletion,
 * language loading and location updates use their own request classes instead.
 */
package app.common;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.MutableLiveData;

import com.eldaza.android.stringr.R;

import java.util.Map;

import app.network.ServerResult;

import app.requests.DeleteAccountRequest;
import app.requests.LanguagesRequest;
import app.requests.UpdateLocationRequest;
import app.requests.UserFieldUpdateRequest;

import app.util.DateFormatter;

import app.text.StringUtils;

public class ProfileUpdater {

    /**
     * Sets the deletion texts on every response, whether it succeeded or not, so the presence of
     * these codes alone does not signal a failure.
     */
    private ServerResult applyDeleteAccountError(ServerResult result) {
        result.setCodes(R.string.error_code_profile_edit_delete_account_title,
                R.string.error_code_profile_edit_delete_account_message);
        return result;
    }

    private ServerResult applyLoadLanguagesError(ServerResult result) {
        result.setCodes(com.dorsara.streamer.R.string.error_title_general, R.string.profile_error_message_load_languages);
        return result;
    }

    private ServerResult handleResponseError(String path, ServerResult result) {
        mapRequestError(result, path);
        return result;
    }

    // Picks the error texts for a failed request depending on the endpoint it was sent to.
    private void mapRequestError(ServerResult result, String path) {
        // Results that are not HTTP failures keep whatever codes they already carry.
        if (!result.isHttpFailure()) {
            return;
        }
        if ("/api/users/change-phone-number/code".equals(path)) {
            // The server's message must match this text exactly, case included. Any other text
            // falls to the generic invalid-phone message.
            if ("Phone number is unchanged".equals(result.getErrorMessage())) {
                result.setCodes(R.string.confirm_phone_error_title_invalid_phone,
                        R.string.confirm_phone_error_message_same_phone);
            } else {
                result.setCodes(R.string.confirm_phone_error_title_invalid_phone,
                        R.string.confirm_phone_error_message_invalid_phone);
            }
        } else if ("/api/users/change-phone-number/confirm".equals(path)) {
            result.setCodes(R.string.confirm_phone_error_title_incorrect_code,
                    R.string.confirm_phone_error_message_incorrect_code);
        } else if ("/api/users/change-email".equals(path)) {
            result.setCodes(R.string.profile_error_title_update_failed,
                    R.string.profile_error_message_email_taken);
        } else {
            result.setCodes(R.string.profile_error_title_update_failed,
                    R.string.error_message_general);
        }
    }

    /**
     * The map function runs only when the returned LiveData is observed, on the main thread, as
     * Transformations.map does. MutableLiveData.setValue also requires the main thread, so this
     * method must be called from there.
     */
    private LiveData requestProfileUpdate(String paramValue, String path, String paramName,
                                          ServerResult validationError, Context context) {
        if (validationError != null) {
            MutableLiveData errorLiveData = new MutableLiveData();
            errorLiveData.setValue(validationError);
            return errorLiveData;
        }

        return Transformations.map(
                new UserFieldUpdateRequest(paramName, paramValue, path).execute(context),
                response -> this.handleResponseError(path, (ServerResult) response)
        );
    }

    private ServerResult validateCode(String code) {
        // A null code throws NullPointerException here. A code of only spaces counts as missing,
        // yet the untrimmed code is what gets sent.
        if (StringUtils.isEmpty(code.trim())) {
            return ServerResult.ofCodes(R.string.confirm_phone_error_title_no_code,
                    R.string.confirm_phone_error_message_no_code);
        }
        return null;
    }

    private ServerResult validateEmail(String email) {
        if (!DateFormatter.isValidEmail(email)) {
            return ServerResult.ofCodes(R.string.profile_error_title_invalid_email,
                    R.string.profile_error_message_invalid_email);
        }
        return null;
    }

    private ServerResult validateLocation(Map locationData) {
        // The "location" entry is cast to CharSequence, so a value of any other type throws
        // ClassCastException, and a null map throws NullPointerException.
        if (StringUtils.isBlank((CharSequence) locationData.get("location"))) {
            return ServerResult.ofCodes(R.string.error_no_location, R.string.error_wrong_location);
        }
        return null;
    }

    private ServerResult validateFullName(String fullName) {
        String firstName = null;
        String lastName = null;

        // "Ann Lee" gives index 3, first name "Ann" and last name "Lee"; "Ann Lee Smith" gives
        // last name "Lee Smith". "Ann" has no space, and " Ann" has it at index 0, so both leave
        // the names null and fail. Only this check splits the name; the whole string is what gets
        // sent.
        if (!StringUtils.isBlank(fullName)) {
            int spaceIndex = fullName.indexOf(" ");
            if (spaceIndex > 0) {
                firstName = fullName.substring(0, spaceIndex).trim();
                lastName = fullName.substring(spaceIndex + 1).trim();
            }
        }

        if (StringUtils.isBlank(firstName) || StringUtils.isBlank(lastName)) {
            return ServerResult.ofCodes(R.string.profile_error_title_missing_name,
                    R.string.error_empty_name);
        }
        return null;
    }

    private ServerResult validatePhone(String phone) {
        // Only emptiness is checked here; no format check is made.
        if (StringUtils.isEmpty(phone)) {
            return ServerResult.ofCodes(R.string.confirm_phone_error_title_no_phone,
                    R.string.confirm_phone_error_message_no_phone);
        }
        return null;
    }

    public LiveData confirmPhoneCode(String code, Context context) {
        return requestProfileUpdate(code, "/api/users/change-phone-number/confirm",
                "code", validateCode(code), context);
    }

    public LiveData deleteAccount(Context context) {
        // If getUser yields null, calling getId throws NullPointerException, so a user must be
        // present before deleting.
        String userId = UserSession.getInstance().getUser(context).getId();
        return Transformations.map(
                new DeleteAccountRequest(userId).execute(context),
                response -> this.applyDeleteAccountError((ServerResult) response)
        );
    }

    public LiveData loadLanguages(Context context) {
        // As in deleteAccount, the fixed texts are set on every response, not only on failures.
        return Transformations.map(
                new LanguagesRequest().execute(context),
                response -> this.applyLoadLanguagesError((ServerResult) response)
        );
    }

    public LiveData sendPhoneCode(String phone, Context context) {
        return requestProfileUpdate(phone, "/api/users/change-phone-number/code",
                "newPhone", validatePhone(phone), context);
    }

    public LiveData updateEmail(String email, Context context) {
        return requestProfileUpdate(email, "/api/users/change-email",
                "newEmail", validateEmail(email), context);
    }

    public LiveData updateLanguage(String language, Context context) {
        // No local check applies, so passing null as the error always sends the request.
        return requestProfileUpdate(language, "/api/users/change-preferred-language",
                "language", null, context);
    }

    public LiveData updateLocation(Map locationData, Context context) {
        ServerResult validationError = validateLocation(locationData);
        if (validationError != null) {
            MutableLiveData errorLiveData = new MutableLiveData();
            errorLiveData.setValue(validationError);
            return errorLiveData;
        }
        // Bypasses requestProfileUpdate, so failures come back without the path-based error texts.
        return new UpdateLocationRequest(locationData).execute(context);
    }

    public LiveData updateName(String fullName, Context context) {
        return requestProfileUpdate(fullName, "/api/users/change-name",
                "newName", validateFullName(fullName), context);
    }

    public LiveData updatePhone(String phone, Context context) {
        // Runs the same code-sending step as sendPhoneCode, with the same validation and endpoint.
        return sendPhoneCode(phone, context);
    }
}
