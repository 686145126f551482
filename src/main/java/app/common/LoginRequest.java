/*
 * Holds the fields of a login or registration attempt, checks them, and writes them as JSON
 * request bodies. The three constructors cover full registration, login with an explicit type, and
 * e-mail or phone login chosen by whether a phone number is present. getLoginErrors and
 * getRegistrationErrors return lists of enum codes that are empty when the request is ready, and
 * the two JSON writers pick their fields by login type. authToken and location are set afterwards
 * through setters, and toRegistrationJson needs location set.
 */
package app.common;

import com.eldaza.android.stringr.model.entity.LoginType;
import com.eldaza.android.stringr.model.entity.MyLocation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import app.util.DateFormatter;

import com.google.gson.stream.JsonWriter;

import app.text.StringUtils;

public class LoginRequest implements Serializable {

    LoginType loginType;
    /**
     * Null until setAuthToken; handleLoginResponse stores the decoded server token here.
     */
    String authToken;
    String fullName;
    String firstName;
    String lastName;
    String email;
    String countryCode;
    /**
     * countryCode and phoneNumber joined with no separator; phone login JSON sends this value, not
     * phoneNumber.
     */
    String fullPhoneNumber;
    String phoneNumber;
    String accessToken; // Facebook
    String password;  // ours
    MyLocation location;

    String zipCode;
    String referral;
    boolean agreedToTerms;

    public LoginRequest(String name, String zipCode, String countryCode, String phoneNumber, String email,
                        String accessToken, String password, LoginType loginType, String referral, boolean agreedToTerms) {
        // A null name becomes empty, and surrounding spaces are removed so that splitFullName
        // never sees a leading space.
        this.fullName = (name != null ? name : "").trim();
        this.zipCode = zipCode;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        // For example, countryCode "+1" and phoneNumber "5551234" give "+15551234".
        this.fullPhoneNumber = countryCode + phoneNumber;
        this.email = email;
        this.accessToken = accessToken;
        this.password = password;
        this.referral = referral;
        this.loginType = loginType;
        this.agreedToTerms = agreedToTerms;
        // Must come after the trim above, since it splits the stored fullName.
        splitFullName();
    }

    /**
     * Leaves the name, phone and location fields null; toLoginJson then reads only accessToken for
     * Facebook, or email and password for the other non-phone types.
     */
    public LoginRequest(String email, String password, String accessToken, LoginType loginType) {
        this.email = email;
        this.password = password;
        this.accessToken = accessToken;
        this.loginType = loginType;
    }

    // phone login when a phone number is given, e-mail and password login otherwise
    public LoginRequest(String email, String password, String countryCode, String phoneNumber) {
        this.email = email;
        this.password = password;
        this.accessToken = null;
        if (!StringUtils.isEmpty(phoneNumber)) {
            this.loginType = LoginType.PHONE_NUMBER;
            this.phoneNumber = phoneNumber;
            this.countryCode = countryCode;
            this.fullPhoneNumber = countryCode + phoneNumber;
        } else {
            this.loginType = LoginType.EMAIL_AND_PASSWORD;
        }
    }

    /**
     * Splits at the first space: "given middle family" gives first "given" and last "middle
     * family". A one-word name has no space, so both parts stay null and registration reports
     * ERROR_NAME_EMPTY.
     */
    private void splitFullName() {
        if (!StringUtils.isEmpty(fullName)) {
            int firstSpace = fullName.indexOf(" ");
            if (firstSpace > 0) {
                firstName = fullName.substring(0, firstSpace);
                lastName = fullName.substring(firstSpace + 1).trim();
            }
        }
    }

    public String getEmail() {
        return email;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getLastName() {
        return lastName;
    }

    public MyLocation getLocation() {
        return location;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPassword() {
        return password;
    }

    public String getFullPhoneNumber() {
        return fullPhoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getReferral() {
        return referral;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setLocation(MyLocation location) {
        this.location = location;
    }

    /**
     * Does not split the name again, so firstName and lastName keep the values set by the
     * constructor.
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Replaces the joined value only; phoneNumber and countryCode keep their values.
     */
    public void setFullPhoneNumber(String phoneWithCountry) {
        this.fullPhoneNumber = phoneWithCountry;
    }

    /**
     * Facebook sends only accessToken; phone sends phoneNumber plus email when one is set; every
     * other type sends email and password. JsonWriter writes a null value as JSON null.
     */
    public String toLoginJson() throws IOException {
        StringWriter writer = new StringWriter();
        JsonWriter jwriter = new JsonWriter(writer);
        jwriter.beginObject();
        if (LoginType.FACEBOOK == getLoginType()) {
            jwriter.name("accessToken").value(getAccessToken());
        } else if (LoginType.PHONE_NUMBER == getLoginType()) {
            jwriter.name("phoneNumber").value(getFullPhoneNumber());
            if (!StringUtils.isEmpty(email)) jwriter.name("email").value(getEmail());
        } else {
            jwriter.name("email").value(getEmail());
            jwriter.name("password").value(getPassword());
        }
        jwriter.endObject();
        jwriter.close();
        return writer.toString();
    }

    public String toRegistrationJson() throws IOException {
        StringWriter writer = new StringWriter();
        JsonWriter jwriter = new JsonWriter(writer);
        jwriter.beginObject();
        jwriter.name("firstName").value(getFirstName());
        jwriter.name("lastName").value(getLastName());
        jwriter.name("email").value(getEmail());
        jwriter.name("phoneNumber").value(getFullPhoneNumber());
        // getLocation() must be non-null before this point, or this line and the ones after it
        // throw.
        jwriter.name("location").value(getLocation().getAddressLine());
        jwriter.name("lat").value(getLocation().getLat());
        jwriter.name("lng").value(getLocation().getLng());
        jwriter.name("city").value(getLocation().getCity());
        jwriter.name("state").value(getLocation().getState());
        jwriter.name("country").value(getLocation().getCountry());
        jwriter.name("zip").value(getZipCode());

        // Every type other than Facebook sends a password, phone registrations included.
        if (LoginType.FACEBOOK == getLoginType()) {
            jwriter.name("accessToken").value(getAccessToken());
        } else {
            jwriter.name("password").value(getPassword());
        }

        // referral is left out when empty rather than sent as an empty string.
        if (!StringUtils.isEmpty(getReferral()))
            jwriter.name("referral").value(getReferral());
        jwriter.endObject();
        jwriter.close();
        return writer.toString();
    }

    public List<LoginError> getLoginErrors() {
        List<LoginError> errors = new ArrayList<>();

        // Both phone checks add the same code, so a phone request missing both the number and the
        // country code holds ERROR_EMPTY_PHONE twice.
        if (LoginType.PHONE_NUMBER == getLoginType()
                && StringUtils.isEmpty(getPhoneNumber())) {
            errors.add(LoginError.ERROR_EMPTY_PHONE);
        }
        if (LoginType.PHONE_NUMBER == getLoginType()
                && StringUtils.isEmpty(countryCode)) {
            errors.add(LoginError.ERROR_EMPTY_PHONE);
        }
        // Types other than phone and e-mail-and-password, such as Facebook, pass none of these
        // checks and get an empty list.
        if (LoginType.EMAIL_AND_PASSWORD == getLoginType()
                && StringUtils.isEmpty(getEmail())) {
            errors.add(LoginError.ERROR_EMPTY_EMAIL);
        }
        if (LoginType.EMAIL_AND_PASSWORD == getLoginType()
                && StringUtils.isEmpty(getPassword())) {
            errors.add(LoginError.ERROR_EMPTY_PASSWORD);
        }
        return errors;
    }

    public List<LoginRequest.RegistrationError> getRegistrationErrors() {
        List<LoginRequest.RegistrationError> errors = new ArrayList<>();
        // A name with no space counts as empty, since registration needs both a first and a last
        // name.
        if (StringUtils.isEmpty(getFullName())) {
            errors.add(LoginRequest.RegistrationError.ERROR_NAME_EMPTY);
        } else if (StringUtils.isEmpty(getFirstName()) || StringUtils.isEmpty(getLastName())) {
            errors.add(LoginRequest.RegistrationError.ERROR_NAME_EMPTY);
        }

        if (StringUtils.isEmpty(getZipCode())) {
            errors.add(LoginRequest.RegistrationError.ERROR_ZIP_EMPTY);
        }
        // Either phone check can add ERROR_PHONE_EMPTY, so the code may appear twice.
        if (StringUtils.isEmpty(getPhoneNumber())) {
            errors.add(LoginRequest.RegistrationError.ERROR_PHONE_EMPTY);
        }
        if (StringUtils.isEmpty(getFullPhoneNumber())) {
            errors.add(LoginRequest.RegistrationError.ERROR_PHONE_EMPTY);
        }
        if (!DateFormatter.isValidEmail(getEmail())) {
            errors.add(LoginRequest.RegistrationError.ERROR_EMAIL_INVALID);
        }
        // Facebook and phone registrations skip the password check.
        if (getLoginType() == LoginType.EMAIL_AND_PASSWORD
                && StringUtils.isEmpty(getPassword())) {
            errors.add(LoginRequest.RegistrationError.ERROR_PASSWORD_EMPTY);
        }
        // Unlike the password check, this one applies to every login type.
        if (!agreedToTerms) {
            errors.add(LoginRequest.RegistrationError.ERROR_AGREE_WITH_SERVICE);
        }
        return errors;
    }

    public enum RegistrationError {
        ERROR_NAME_EMPTY,
        ERROR_ZIP_EMPTY,
        ERROR_PHONE_EMPTY,
        ERROR_EMAIL_INVALID,
        ERROR_PASSWORD_EMPTY,  // only when LoginType = EMAIL_AND_PASSWORD
        ERROR_AGREE_WITH_SERVICE
    }

    public enum LoginError {
        ERROR_EMPTY_EMAIL,         // only when LoginType = EMAIL_AND_PASSWORD
        ERROR_EMPTY_PASSWORD,      // only when LoginType = EMAIL_AND_PASSWORD
        ERROR_EMPTY_PHONE,         // only when LoginType = PHONE_NUMBER
        UNAUTHORIZED,
        INVALID_JSON_RESPONSE,
        ROLE_NOT_ALLOWED
    }
}
