/*
 * Immutable record of one chunk upload attempt: success flag, HTTP status, response body, bytes
 * written, elapsed milliseconds and, for successes, the ETag header. RetryUploader creates it
 * through the two factory methods and decides whether to retry from isSuccess. toJson gives a
 * compact JSON form.
 */
package app.upload;

import com.eldaza.android.stringr.upload.UploadException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import com.google.gson.stream.JsonWriter;

public class ChunkUploadResult implements Serializable
{
    private final static long serialVersionUID = 1L;
    private final boolean success;
    private final int status;
    private final String body;
    private final String eTag;
    private final long bytesUploaded;
    private final long uploadDuration;

    /**
     * Private, so every instance comes from failure or successResult, which fix the success flag
     * and give failures a null eTag.
     */
    private ChunkUploadResult(
        boolean success,
        int status,
        String body,
        long bytesUploaded,
        long uploadDuration,
        String eTag
    ) {
        this.success = success;
        this.status = status;
        this.body = body;
        this.eTag = eTag;
        this.bytesUploaded = bytesUploaded;
        this.uploadDuration = uploadDuration;
    }


    /**
     * RetryUploader also uses this after a thrown IOException, with status 0, a null body and 0
     * bytes.
     */
    static public ChunkUploadResult failure(int status, String body, long bytesUploaded, long uploadDuration) {
        return new ChunkUploadResult(false, status, body, bytesUploaded, uploadDuration, null);
    }

    /**
     * eTag is null when the response carried no ETag header.
     */
    static public ChunkUploadResult successResult(int status, String body, long bytesUploaded, long uploadDuration, String eTag) {
        return new ChunkUploadResult(true, status, body, bytesUploaded, uploadDuration, eTag);
    }

    public String getBody() {
        return body;
    }

    public long getBytesUploaded() {
        return bytesUploaded;
    }

    public int getStatus() {
        return status;
    }

    public long getUploadDuration() {
        return uploadDuration;
    }

    public String getETag() {
        return eTag;
    }

    public boolean isSuccess() {
        return success;
    }

    public String toJson() throws UploadException
    {
        try {
            final StringWriter writer = new StringWriter();
            final JsonWriter json = new JsonWriter(writer);
            json.beginObject();
            json.name("status").value(getStatus());
            json.name("body").value(getBody());
            json.name("bytesUploaded").value(getBytesUploaded());
            json.name("uploadDuration").value(getUploadDuration());
            // Failures leave out the eTag key entirely, while a null body is written as JSON null.
            if (isSuccess()) {
                json.name("eTag").value(getETag());
            }
            json.endObject();
            json.close();
            return writer.toString();
        }
        catch (IOException ex) {
            throw new UploadException("upload.error.uploadChunkResult.write.json", "ChunkFailed");
        }
    }

    @Override
    public String toString() {
        // Unlike toJson, this always includes eTag, printing null for failures, and leaves out the
        // success flag.
        return "UploadChunkResult ["
            + "status=" + status
            + ", body=" + body
            + ", eTag=" + eTag
            + ", bytesUploaded=" + bytesUploaded
            + ", uploadDuration=" + uploadDuration
            + "]";
    }
}
