/*
 * Holds one file queued for upload, together with its server-side upload state and its progress.
 * The constructor derives the name, size and MIME type from the file and URI. parseStartResponse
 * reads the server's answer to registration: it fills in the upload id, abort request and chunk
 * list and fixes how much each progress step is worth. The uploader then calls completeStep and
 * onChunkProgress, and getProgress combines them into a 0 to 100 figure. State changes and
 * progress go to the listener, which start, onDone, onFailed and onChunkProgress call without a
 * null check.
 */
package app.upload;

import android.graphics.drawable.Drawable;
import android.webkit.MimeTypeMap;

import com.eldaza.android.stringr.model.entity.MyLocation;
import com.eldaza.android.stringr.upload.UploadException;

import listener.UploadListener;

import app.util.DateFormatter;

import util.format.ByteCountFormatter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class ObjectToUpload {

    private final String uri;
    private final Drawable thumbnail;
    private final MyLocation location;
    private final File file;
    private final String filename;
    private final String contentLengthText;
    private final long contentLength;
    private final String contentType;
    private final long clipDate;
    /**
     * Filled by parseStartResponse; null until then.
     */
    private ArrayList chunks;
    /**
     * Percent of the whole object that one step is worth. It stays 0 until the start response is
     * parsed, so getProgress reads 0 before that.
     */
    private Double progressWeight = 0.0;
    private Date startDate = null;
    /**
     * Steps finished so far; getProgress multiplies this by progressWeight.
     */
    private Integer completedSteps = 0;
    /**
     * Part of the current step done during a byte upload; every completeStep resets it.
     */
    private Double currentProgress = 0.0;
    private UploadState state;
    private UploadListener listener;
    private String requestId;
    private String uploadId = null;
    private UploadRequest abortRequest = null;

    public ObjectToUpload (File file, String uri, String requestId, Drawable thumbnail, MyLocation location, long clipDate) {
        this.uri = uri;
        state = UploadState.queued;
        this.requestId = requestId;
        this.file = file;
        this.thumbnail = thumbnail;
        this.location = location;
        this.clipDate = clipDate;
        // Text after the last slash. A URI with no slash gives lastIndexOf -1 and so the whole
        // string. Example: a/b/clip.mp4 gives clip.mp4.
        filename = uri.substring(uri.lastIndexOf("/") + 1);

        // Size is read once here; a later change to the file does not reach contentLength or the
        // create JSON.
        contentLength = file.length();
        contentLengthText = ByteCountFormatter.formatSize(contentLength);
        contentType = getMimeType(uri);
    }

    /**
     * The video/mp4 fallback applies when the map knows no type for the extension.
     */
    private static String getMimeType(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = "video/mp4";

        if (ext != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }

        return type != null ? type : "video/mp4";
    }

    public void onChunkProgress(ChunkToUpload chunk) {

        // Example: with a weight of 12.5 and 512 of 1024 bytes sent, 6.25 is added on top of the
        // finished steps.
        double chunkPercent = (double)chunk.getBytesSent() / (double)chunk.getSize();
        currentProgress = progressWeight * chunkPercent;

        listener.onObjectProgress(this);
    }

    public void onFailed() {
        state = UploadState.failed;
        // Progress is reset so getProgress reads 0 again; progressWeight is kept.
        completedSteps = 0;
        currentProgress = 0.0;
        listener.onObjectFailed(this);
    }

    public void parseStartResponse(String response) throws UploadException {

        // fail always throws, so each fail call here ends parsing.
        if (response == null) fail("start.response.empty");

        try {

            JsonReader reader = new JsonReader(new StringReader(response));
            reader.beginObject();

            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {

                    case "_id":
                        uploadId = reader.nextString();
                        break;
                    case "abortRequest":
                        abortRequest = UploadRequest.read(reader);
                        break;
                    case "chunks":
                        // A fresh list each time the key appears; each chunk is built straight
                        // from the reader and shares this object's file.
                        chunks = new ArrayList();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            chunks.add(new ChunkToUpload(file, reader));
                        }

                        reader.endArray();
                        break;
                    default:
                        // Unknown keys are skipped, so extra fields in the response do not break
                        // parsing.
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();

        } catch (IOException e) {
            fail("start.response.json.invalid");
        }

        // A response with no chunks key, or with an empty array, is rejected.
        if (chunks == null) fail("start.response.chunks.empty");

        int chunkCount = chunks.size();

        if (chunkCount == 0) fail("start.response.chunks.empty");

        // One object takes 3n+2 completeStep calls for n chunks: one after the start response,
        // three per chunk, one when finished. Example: n=2 gives 100/8 = 12.5 per step, and eight
        // steps reach 100.
        progressWeight = 100.0 / ((chunkCount * 3) + 2);
    }

    public void onDone() {
        state = UploadState.done;
        listener.onObjectDone(this);
    }

    public UploadRequest getAbortRequest() {
        return abortRequest;
    }

    public ArrayList getChunks() {
        return chunks;
    }

    public Drawable getThumbnail() {
        return thumbnail;
    }

    public String getFilename() {
        return filename;
    }

    public Double getProgress() {
        // Example: 3 of 8 steps at 12.5 plus 6.25 within the current step gives 43.75.
        return (completedSteps * progressWeight) + currentProgress;
    }

    public String getContentLengthText() {
        return contentLengthText;
    }

    public Date getStartDate() {
        return startDate;
    }

    public UploadState getState() {
        return state;
    }

    public void abort() {
        state = UploadState.aborted;
    }

    public void setRequestId(String value) {
        requestId = value;
    }

    public void setListener(UploadListener value) {
        listener = value;
    }

    /**
     * Counts the step and drops partial progress, which the next onChunkProgress rebuilds.
     */
    public void completeStep() {
        completedSteps += 1;
        currentProgress = 0.0;

        // Report progress if necessary
        if (listener != null) {
            listener.onObjectProgress(this);
        }
    }

    void fail(String message) throws UploadException {
        throw new UploadException("upload.error.objectToUpload." + message, "ObjectToUpload failed.");
    }

    public String toUploadJson() throws UploadException {
        try {
            StringWriter sw = new StringWriter();
            JsonWriter writer = new JsonWriter(sw);
            writer.beginObject();
            // uploadId is null until parseStartResponse has run.
            writer.name("uploadId").value(uploadId);
            writer.endObject();
            writer.close();
            return sw.toString();

        } catch (IOException e) {
            throw new UploadException("upload.error.objectToUpload.write.json", "ObjectToUpload failed.");
        }
    }

    public String toCreateJson(String videoId) throws UploadException {
        try {

            StringWriter sw = new StringWriter();
            JsonWriter writer = new JsonWriter(sw);
            writer.beginObject();

            writer.name("contentType").value(contentType);

            writer.name("contentLength").value(contentLength);

            writer.name("filename").value(filename);

            writer.name("videoId").value(videoId);

            // Location is written as [longitude, latitude].
            if (location != null) {

                writer.name("location");

                writer.beginArray();
                writer.value(location.getLng());
                writer.value(location.getLat());
                writer.endArray();
            }

            // A clip date of 0 counts as absent and is left out.
            if (clipDate != 0) {
                writer.name("clipDate").value(DateFormatter.format(clipDate));
            }

            if (requestId != null) {
                writer.name("requestId").value(requestId);
            }

            writer.endObject();
            writer.close();
            return sw.toString();

        } catch (IOException e) {
            throw new UploadException("upload.error.objectToUpload.write.json", "ObjectToUpload failed.");
        }
    }

    public void start() {
        state = UploadState.uploading;
        // startDate marks when this object began; ChunkUploader.uploadObject calls start before
        // registration.
        startDate = new Date();
        listener.onObjectStarted(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObjectToUpload that = (ObjectToUpload) o;
        // Equal objects need the same uri and size; hashCode uses uri alone, which equal objects
        // always share.
        return uri.equals(that.uri) && contentLength == that.contentLength;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri);
    }
}
