/*
 * Holds one upload's metadata, clip list and state, and reports state changes to an UploadEvents
 * listener. An instance starts queued. markUploading, markDone and markFailed set the state and
 * notify the listener, while markAborted only sets it and notifyAborted only notifies.
 * parseStartResponse stores the server id, and toJson writes the metadata, dated by markUploading.
 */
package app.upload;

import com.eldaza.android.stringr.upload.UploadException;

import app.events.UploadEvents;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import app.util.DateFormatter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import app.text.StringUtils;

public class TransactionToUpload
{
    private String pushId;
    private String remoteId = null;
    private String uploadType;

    private Double latitude = null;
    private Double longitude = null;

    // the meta data (json) for the upload
    private String description;
    private String title;
    private String tags;
    /**
     * getClips returns this same list, so callers fill it in place and clipsCount in toJson counts
     * their additions.
     */
    private final ArrayList clips = new ArrayList();

    private UploadState state;
    private final UploadEvents listener;

    /**
     * Milliseconds since the epoch. It stays 0 until markUploading runs, so toJson called before
     * then formats time 0.
     */
    private long createdAt = 0;
    /**
     * When positive, markUploading uses it instead of the current time.
     */
    private long customDate = 0;

    public TransactionToUpload(UploadEvents listener)
    {
        this.state = UploadState.queued;
        this.listener = listener;
        this.title = null;
        this.tags = null;
        this.description = null;
    }

    /**
     * Leaves the state unchanged; markAborted sets it separately.
     */
    public void notifyAborted(String message)
    {
        this.listener.onAborted(this, message);
    }

    public void markFailed(String errorTag)
    {
        this.state = UploadState.failed;
        this.listener.onFailed(this, errorTag);
    }

    public void parseStartResponse(String response) throws UploadException
    {
        if (response == null) {
            fail("start.response.empty");
        }

        try {
            // Only the top-level _id string is kept, and every other key is skipped.
            JsonReader reader = new JsonReader(new StringReader(response));
            reader.beginObject();

            while (reader.hasNext()) {
                if (reader.nextName().equals("_id")) {
                    remoteId = reader.nextString();
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        catch (IOException ex) {
            fail("start.json.invalid");
        }

        // Catches both a missing and an empty _id. A repeated _id key overwrites the earlier one.
        if (StringUtils.isEmpty(remoteId)) {
            fail("start.json.missingRequiredData");
        }
    }

    public void markDone()
    {
        this.state = UploadState.done;
        this.listener.onDone(this);
    }

    public String getDescription(){
        return description;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public ArrayList getClips() {
        return clips;
    }

    public String getPushId() {
        return pushId;
    }

    public UploadState getState() {
        return state;
    }

    public String getTags(){
        return tags;
    }

    public String getTitle(){
        return title;
    }

    public String getRemoteId()
    {
        return remoteId;
    }

    public void markAborted() {
        this.state = UploadState.aborted;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(Double latitude, Double longitude, String uploadType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.uploadType = uploadType;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Always throws, so code after a fail call runs only when its check passed. The tag is
     * appended to a fixed prefix to form the error key.
     */
    void fail(String errorTag) throws UploadException
    {
        throw new UploadException("upload.error.transactionToUpload." + errorTag, "TransactionToUpload failed.");
    }

    public String toJson() throws UploadException
    {
        try {
            final StringWriter writer = new StringWriter();
            final JsonWriter json = new JsonWriter(writer);
            json.beginObject();
            json.name("title").value(title);
            json.name("description").value(description);
            json.name("date").value(DateFormatter.format(createdAt));
            // tags is a single String, written unchanged; tags never set are written as null.
            json.name("tags").value(this.tags);
            json.name("lng").value(longitude);
            json.name("lat").value(latitude);
            json.name("uploadType").value(uploadType);
            json.name("clipsCount").value(clips.size());
            // The pushid key is left out when pushId is null or empty. The other keys are always
            // written, with null values as JSON null.
            if (!StringUtils.isEmpty(pushId)) {
                json.name("pushid").value(pushId);
            }
            json.endObject();
            json.close();
            return writer.toString();
        }
        catch (IOException ex) {
            throw new UploadException("upload.error.transactionToUpload.write.json", "TransactionToUpload failed.");
        }
    }

    public void markUploading()
    {
        this.state = UploadState.uploading;
        // Each call takes a fresh timestamp, so calling it again moves the date written by toJson
        // unless customDate is positive.
        this.createdAt = new Date().getTime();

        if (this.customDate > 0) {
            this.createdAt = this.customDate;
        }

        // The listener is told only after state and createdAt are set, so it can read both.
        this.listener.onUploading(this);
    }
}
