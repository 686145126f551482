/*
 * Holds the signed-in user's identity and profile. It is built first from a login request or from
 * an id and email, then refreshed from a server profile response. updateDetails reads that JSON
 * with Android's JsonReader, copies each recognised key into its field, skips the rest, and leaves
 * fields absent from the response unchanged. The id is what UploadTransaction parsing compares
 * against each transaction's owner.
 */
package com.eldaza.android.stringr.model.entity;

import android.util.JsonReader;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import app.common.LoginRequest;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String email;
    private String phoneNumber;
    private String location;
    private String password;
    private String facebookToken;
    private LoginType loginType;
    private String name;
    private String preferredLanguage;
    /**
     * Set only from "isAppReviewRequestEnabled" in updateDetails; false until then.
     */
    private boolean isAppReviewRequestEnabled;
    private String referralCode;

    /**
     * The request's auth token becomes the id. name is built only when both parts exist, so "A"
     * and "B" give "A B", while a missing last name leaves name null.
     */
    public User(LoginRequest loginRequest) {
        this.id = loginRequest.getAuthToken();
        this.email = loginRequest.getEmail();
        this.password = loginRequest.getPassword();
        this.facebookToken = loginRequest.getAccessToken();
        this.loginType = loginRequest.getLoginType();
        this.phoneNumber = loginRequest.getFullPhoneNumber();
        if (loginRequest.getFirstName() != null && loginRequest.getLastName() != null) {
            this.name = loginRequest.getFirstName() + " " + loginRequest.getLastName();
        }
    }

    public User(String id, String email) {
        this.id = id;
        this.email = email;
        // With only an id and email supplied, the login type is fixed to email and password.
        this.loginType = LoginType.EMAIL_AND_PASSWORD;
    }

    private void setAppReviewRequestEnabled(boolean isAppReviewRequestEnabled) {
        this.isAppReviewRequestEnabled = isAppReviewRequestEnabled;
    }

    /**
     * Expects the value at the reader to be an object and keeps only its "location" entry. Every
     * other entry is skipped so that endObject finds the closing brace.
     */
    private void tryUpdateLocation(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if (key.equals("location")) {
                this.setLocation(jsonReader.nextString());
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public String getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public String getName() {
        return this.name;
    }

    public String getPassword() {
        return password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public boolean isAppReviewRequestEnabled() {
        return this.isAppReviewRequestEnabled;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    @Override
    public String toString() {
        return "User{" +
                "id='" + id + "'" +
                ", email='" + email + "'" +
                ", loginType=" + loginType +
                ", name='" + name + "'" +
                '}';
    }

    /**
     * Updates this user in place from a profile JSON object and closes the reader once parsing
     * succeeds.
     */
    public void updateDetails(String result) throws IOException {
        JsonReader jsonReader = new JsonReader(new StringReader(result));
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            // Server keys differ from field names: "Stringrid" fills name, "Phonenumber" fills
            // phoneNumber, and "local" is a nested object read by tryUpdateLocation.
            switch (key) {
                case "referralCode":
                    this.setReferralCode(jsonReader.nextString());
                    break;
                case "local":
                    this.tryUpdateLocation(jsonReader);
                    break;
                case "email":
                    this.setEmail(jsonReader.nextString());
                    break;
                case "Phonenumber":
                    this.setPhoneNumber(jsonReader.nextString());
                    break;
                case "_id":
                    this.setId(jsonReader.nextString());
                    break;
                case "Stringrid":
                    this.setName(jsonReader.nextString());
                    break;
                case "preferredLanguage":
                    this.setPreferredLanguage(jsonReader.nextString());
                    break;
                case "isAppReviewRequestEnabled":
                    // nextBoolean needs a real JSON boolean here, so a quoted "true" makes the
                    // reader throw.
                    this.setAppReviewRequestEnabled(jsonReader.nextBoolean());
                    break;
                default:
                    // Unknown keys are skipped as whole values, so extra server fields leave the
                    // parse intact.
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
        jsonReader.close();
    }
}
