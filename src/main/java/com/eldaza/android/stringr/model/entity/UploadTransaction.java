/*
 * Parses a server JSON payload into the current user's upload transactions and models each one for
 * display and sorting. transactionListFromJson walks the top-level "videos" array and hands each
 * element to transactionFromJson, keeping only non-null results. transactionFromJson fills a fresh
 * instance field by field, then passes it through validateTransaction. Ownership is checked during
 * parsing by comparing each "userId" with the given User's id, so when that key appears,
 * currentUser and its id must be non-null. Titles resolve through an optional per-language
 * translation map, while ordering, equality and hashing all rest on the date and id pair.
 */
package com.eldaza.android.stringr.model.entity;

import android.content.Context;

import java.io.IOException;

import java.io.Serializable;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.AppUtils;
import app.util.DateFormatter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import app.text.StringUtils;

public class UploadTransaction implements Serializable, Comparable<UploadTransaction> {
    private static final long serialVersionUID = 1L;
    private String address;
    /**
     * Starts at 0 and is kept non-null by setDate and getDate, so compareTo and equals can use it
     * directly.
     */
    private Long date = 0L;
    private String description = null;
    private String id;
    private String latitude;
    private String longitude;
    private String pushId = null;
    private UploadTransactionStatus status;
    private String tag = null;
    private String title = null;
    private List<UploadObject> uploadObjectList = new ArrayList<>();
    private String user = null;
    private String userId;
    private String videoId;
    private String visible;
    /**
     * Maps a language code to that language's Translation. It stays null unless the payload has a
     * "translations" entry, and title lookups fall back to title when it is null or lacks the
     * code.
     */
    private Map<String, Translation> transactionDetailsTranslations;

    public enum UploadTransactionStatus {
        QUEUED, PREPARING, UPLOADING, FAILED, DONE, UNKNOWN, ABORTING, ABORTED;

        /**
         * Matching ignores case, so "completed" becomes DONE and "Failed" becomes FAILED. Null,
         * empty or any other text, such as "processing", yields UNKNOWN, and no server string maps
         * to the remaining constants.
         */
        public static UploadTransactionStatus transactionStatusFromServerStatus(String statusString) {
            UploadTransactionStatus transactionStatus = UNKNOWN;
            if(StringUtils.isEmpty(statusString)) {
                return transactionStatus;
            }

            statusString = statusString.toUpperCase(Locale.US);
            if (statusString.equals("COMPLETED")) {
                transactionStatus = DONE;
            } else if (statusString.equals("FAILED")) {
                transactionStatus = FAILED;
            }
            return transactionStatus;
        }
    }
    /**
     * Uses the app's current language only when both a context and a translation map exist;
     * otherwise it returns the base title.
     */
    public String getTitleLocalized(Context context) {
        if(context != null && transactionDetailsTranslations != null) {
            String currentLanguageCode = AppUtils.getLanguageCode(context);
            return getTitleLocalized(currentLanguageCode);
        }
        return this.title;
    }

    @Override
    public int compareTo(UploadTransaction another) {
        int result;
        if (getDate().equals(another.getDate())) {
            result = id.compareTo(another.id);
        } else {
            result = date.compareTo(another.date);
        }
        return result * -1;
    }

    /**
     * Returns the translation's title for the code, falling back to the base title when the map is
     * null or has no entry for it.
     */
    private String getTitleLocalized(String languageCode) {
        String result;
        Translation translation = transactionDetailsTranslations != null
                ? transactionDetailsTranslations.get(languageCode) : null;
        if (translation != null) {
            result = translation.getTitle();
        } else {
            result = title;
        }

        return result;
    }

    public UploadTransaction() {
        NumberFormat percentInstance = NumberFormat.getPercentInstance();
        percentInstance.setMinimumFractionDigits(1);
        percentInstance.setMaximumFractionDigits(1);
    }

    private String getUserId() {
        return userId;
    }

    private void setTransactionDetailsTranslations(Map<String, Translation> transactionDetailsTranslations) {
        this.transactionDetailsTranslations = transactionDetailsTranslations;
    }

    /**
     * Consumes one whole JSON object at the reader's position, including its closing brace, so the
     * caller's array loop stays aligned. Returns null when the object belongs to another user or
     * fails validation.
     */
    private static UploadTransaction transactionFromJson(JsonReader jsonReader, User currentUser) throws IOException {
        boolean incorrectUserId = false;
        jsonReader.beginObject();
        UploadTransaction transaction = new UploadTransaction();
        // An object without a "status" key counts as finished; a present key overrides this
        // through transactionStatusFromServerStatus.
        transaction.setStatus(UploadTransactionStatus.DONE);

        while (jsonReader.hasNext()) {
            if(incorrectUserId) {
                //If we determined that this transaction
                //isn't owned by current user, stop parsing it
                jsonReader.skipValue();
                // Continuing instead of breaking drains the rest of the object, so endObject below
                // still finds the closing brace.
                continue;
            }
            String name = jsonReader.nextName();

            //null values are skipped
            if(jsonReader.peek() == JsonToken.NULL) {
                jsonReader.skipValue();
                continue;
            }

            if (name.equals("_id")) {
                transaction.setId(jsonReader.nextString());
            } else if (name.equals("title")) {
                transaction.setTitle(jsonReader.nextString());
            } else if (name.equals("description")) {
                transaction.setDescription(jsonReader.nextString());
            } else if (name.equals("longitude")) {
                transaction.setLongitude(jsonReader.nextString());
            } else if (name.equals("latitude")) {
                transaction.setLatitude(jsonReader.nextString());
            } else if (name.equals("address")) {
                transaction.setAddress(jsonReader.nextString());
            } else if (name.equals("userId")) {
                // we shouldn't display transactions being made by completely different users
                String userId = jsonReader.nextString();
                // The comparison ignores case, so "ABC" matches a current id "abc". A mismatch
                // nulls the transaction, so every later entry is only skipped and validation
                // rejects the result.
                if(currentUser.getId().equalsIgnoreCase(userId)) {
                    transaction.setUserId(userId);
                } else {
                    incorrectUserId = true;
                    transaction = null;
                }
            } else if (name.equals("user")) {
                transaction.setUser(jsonReader.nextString());
            } else if (name.equals("Tag")) {
                // Keys match case-sensitively, so this one must arrive capitalized as "Tag", while
                // "pushid" below is all lowercase.
                transaction.setTag(jsonReader.nextString());
            } else if (name.equals("status")) {
                transaction.setStatus(UploadTransactionStatus.transactionStatusFromServerStatus(jsonReader.nextString()));
            } else if (name.equals("pushid")) {
                transaction.setPushId(jsonReader.nextString());
            } else if (name.equals("visible")) {
                // Visibility may arrive as a JSON boolean or a string; a boolean is stored as
                // "true" or "false", so the field stays a String either way.
                if(jsonReader.peek() == JsonToken.BOOLEAN) {
                    boolean visible = jsonReader.nextBoolean();
                    transaction.setVisible(Boolean.toString(visible));
                } else {
                    String visible = jsonReader.nextString();
                    transaction.setVisible(visible);
                }
            } else if (name.equals("createDate")) {
                String dateString = jsonReader.nextString();
                Long date = dateString != null ? DateFormatter.parseDate(dateString) : 0L;
                // setDate replaces a null parse result with 0.
                transaction.setDate(date);
            } else if (name.equals("UploadObj")) {
                // Each element goes to UploadObject.uploadObjectFromJson, which must consume
                // exactly one element. Null results are dropped, and an array that yields none
                // leaves the list empty, so validation rejects the transaction.
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    UploadObject uploadObject = UploadObject.uploadObjectFromJson(jsonReader);
                    if (uploadObject != null) {
                        transaction.getUploadObjectList().add(uploadObject);
                    }
                }
                jsonReader.endArray();
            } else if(name.equals("translations")) {
                // Translation.translationListFromJson must consume the entire value so that the
                // next nextName call lines up.
                final Map<String, Translation> transactionDetailsTranslations = Translation.translationListFromJson(jsonReader);
                transaction.setTransactionDetailsTranslations(transactionDetailsTranslations);
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        //If transaction fails validation, it is skipped
        if (!validateTransaction(transaction))
            return null;

        return transaction;
    }

    /**
     * Expects a top-level object whose "videos" entry is an array of transaction objects. Other
     * top-level keys are skipped, rejected elements are dropped, and kept transactions stay in
     * payload order. A payload without "videos" gives an empty list.
     */
    public static List<UploadTransaction> transactionListFromJson(String string, User currentUser) throws IOException {
        List<UploadTransaction> list = new ArrayList<>();
        JsonReader jsonReader = new JsonReader(new StringReader(string));
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.equals("videos")) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    UploadTransaction transaction = transactionFromJson(jsonReader, currentUser);
                    if (transaction != null) {
                        list.add(transaction);
                    }
                }
                jsonReader.endArray();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        jsonReader.close();

        return list;
    }

    /**
     * A transaction passes only when it exists and has a non-blank user id, at least one upload
     * object and a non-empty title. userId is set only for a matching owner, so an object with no
     * "userId" key fails too.
     */
    static boolean validateTransaction(UploadTransaction transaction) {
        if(transaction == null) {
            return false;
        }

        //If userId is invalid, transaction can't be validated
        if(transaction.getUserId() == null
                || transaction.getUserId().trim().isEmpty()) {
            return false;
        }

        //If upload object list is invalid or empty, transaction can't be validated
        if(transaction.getUploadObjectList() == null
                || transaction.getUploadObjectList().isEmpty()) {
            return false;
        }

        //If title is missing in base language (English)
        //transaction shouldn't be validated
        if(transaction.getTitle() == null
                || transaction.getTitle().isEmpty()
                || transaction.getTitleLocalized("en").isEmpty()) {
            // When an "en" translation exists, its title is checked as well, so an empty English
            // translation rejects the transaction even when the base title is set.
            return false;
        }
        return true;
    }

    /**
     * Compares only date and id, the same keys that hashCode and compareTo use, so two parses of
     * the same server object are equal even if their titles differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        boolean result;
        UploadTransaction other = (UploadTransaction) obj;
        if (date == null) {
            result = other.date == null;
        } else {
            result = date.equals(other.date);
        }
        if (!result) {
            return false;
        }

        if (id == null) {
            return other.id == null;
        }
        return id.equals(other.id);
    }

    public String getAddress() {
        return address;
    }

    public Long getDate() {
        // Stores 0 in place of a null date, so later direct reads of the field see 0 too.
        if (date == null) {
            date = 0L;
        }
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPushId() {
        return pushId;
    }

    public UploadTransactionStatus getStatus() {
        return status;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public List<UploadObject> getUploadObjectList() {
        return uploadObjectList;
    }

    public String getUser() {
        return user;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVisible() {
        return visible;
    }

    @Override
    public int hashCode() {
        // Computes (dateHash + 31) * 31 + idHash; with date and id both null this gives 961.
        int result = ((date == null ? 0 : date.hashCode()) + 31) * 31;
        return result + (id != null ? id.hashCode() : 0);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDate(Long date) {
        if (date == null) {
            date = 0L;
        }
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setStatus(UploadTransactionStatus status) {
        this.status = status;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Replaces the list reference itself; getUploadObjectList hands out this live list, which the
     * parser appends to directly.
     */
    public void setUploadObjectList(ArrayList<UploadObject> uploadObjectList) {
        this.uploadObjectList = uploadObjectList;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return "Upload Transaction [id=" + id + ", title=" + title + ", status=" + status + ", date=" + date + "]";
    }
}
