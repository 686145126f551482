/*
 * Represents one upload-queue entry: a file path, uri, coordinates and start and end times, plus
 * the video and thumbnail URLs and status that the server reports. uploadObjectFromJson fills the
 * server fields from a JSON object and keeps the entry only when some playable URL exists.
 * UploadObjectStatus maps the server status string to a constant whose label comes from an Android
 * string resource. Equality and hashing rest only on key, and status is read and written under the
 * instance lock so it can be shared across threads.
 */
package com.eldaza.android.stringr.model.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import com.eldaza.android.stringr.R;

import java.io.Serializable;
import java.util.Locale;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

/**
 * data object used in upload queue
 */
public class UploadObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /*
        UploadObject status
     */
    public enum UploadObjectStatus {
        NOT_STARTED(R.string.upload_status_queued),     // upload has been queued to be processed
        PREPARING(R.string.upload_status_preparing),    // upload is being prepared
        IN_PROGRESS(R.string.upload_status_uploading),  // upload is in progress
        FAILED(R.string.upload_status_failed),          // upload has failed
        SUBMITTED(R.string.upload_status_done),         // upload has completed & is submitted
        UNKNOWN(R.string.upload_status_unknown);        // upload status is unknown

        int nameRes;

        UploadObjectStatus(int nameRes) {

            this.nameRes = nameRes;
        }

        /**
         * Get enum value based on server status. Any unknown values will be mapped to UNKNOWN
         *
         * @param serverStatus status in server
         * @return mapped enum value
         */
        public static UploadObjectStatus uploadObjectStatusFromServerStatus(String serverStatus) {
            // Upper-cased with a fixed locale, so "in_progress" becomes IN_PROGRESS whatever the
            // device language. A null argument throws NullPointerException here.
            String status = serverStatus.toUpperCase(Locale.US);
            UploadObjectStatus result = UNKNOWN;
            // The server's "completed" maps to SUBMITTED. Other names must match a constant's
            // name, so "done" stays UNKNOWN.
            if (status.equals("COMPLETED")) {
                result = SUBMITTED;
            } else {
                try {
                    result = valueOf(status);
                } catch (Exception e) {
                    // Unknown status, keep UNKNOWN
                }
            }

            return result;
        }

        public String getName(Context context) {
            // Needs a Context because the label is an Android string resource looked up at call
            // time.
            return context.getString(nameRes);
        }
    }

    private String uri;
    private Double lat;
    private Double lng;
    private long startTime;
    private long endTime;
    private String videoUrl;
    private String videoHdUrl;
    private String thumbnailUrl;
    private String filePath;
    private String key; // NOTE: used in equals and hashCode to establish object equality
    private int errorCode;
    private String errorMessage;
    // will be read/set by multiple threads
    private UploadObjectStatus status;

    /**
     * Transient, so a Java-serialized copy comes back without a thumbnail.
     */
    private transient Drawable thumb;

    public UploadObject() {
    }

    /**
     * @param thumbnailUrl the thumbnailUrl to set
     */
    private void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * @param videoHdUrl the videoHdUrl to set
     */
    private void setVideoHdUrl(String videoHdUrl) {
        this.videoHdUrl = videoHdUrl;
    }

    /**
     * @param videoUrl the videoUrl to set
     */
    private void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Reads one object and returns null when neither "url" nor "hdUrl" was set. Nulls and arrays
     * are skipped before any key is matched, so a JSON null never reaches nextString. Status stays
     * null, not UNKNOWN, when the "status" key is missing.
     */
    static UploadObject uploadObjectFromJson(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        UploadObject uploadObject = new UploadObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (jsonReader.peek() == JsonToken.NULL || jsonReader.peek() == JsonToken.BEGIN_ARRAY || jsonReader.peek() == JsonToken.END_ARRAY) {
                jsonReader.skipValue();
            } else if (name.equals("url")) {
                uploadObject.setVideoUrl(jsonReader.nextString());
            } else if (name.equals("hdUrl")) {
                uploadObject.setVideoHdUrl(jsonReader.nextString());
            } else if (name.equals("thurl")) {
                uploadObject.setThumbnailUrl(jsonReader.nextString());
            } else if (name.equals("status")) {
                uploadObject.setStatus(UploadObjectStatus.uploadObjectStatusFromServerStatus(jsonReader.nextString()));
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return validateUploadObject(uploadObject) ? uploadObject : null;
    }

    static boolean validateUploadObject(UploadObject uploadObject) {
        // Passes when getVideoUrlToPlay finds either URL.
        return uploadObject.getVideoUrlToPlay() != null;
    }

    /*
        MARK: - Overrides
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        UploadObject other = (UploadObject) obj;

        // Two objects with null keys are equal. hashCode uses the same field, which keeps
        // hash-based collections consistent with this.
        if (key == null) {
            return other.key == null;
        }

        return key.equals(other.key);
    }

    public long getEndTime() {
        return endTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getFilePath() {
        return filePath;
    }

    /*
        MARK: - Getters & setters
     */
    public String getKey() {
        return key;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Synchronized with setStatus on the same instance, so a status written by one thread is seen
     * by a later read from another.
     */
    public synchronized UploadObjectStatus getStatus() {
        return status;
    }

    public Drawable getThumb() {
        return thumb;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUri() {
        return uri;
    }

    public String getVideoUrlToPlay() {
        // Prefers the HD URL. With both set, the HD one is returned, and with only "url" set, that
        // one is returned.
        return videoHdUrl == null ? videoUrl : videoHdUrl;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only key contributes, matching equals. A null key hashes to 31.
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    // "SET" methods
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public synchronized void setStatus(UploadObjectStatus status) {
        this.status = status;
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "UploadObject [url=" + videoUrl + ", filePath=" + filePath + ", key=" + key + ", status=" + status + "]";
    }

}
