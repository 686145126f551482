/*
 * Describes one chunk of a file upload and reads its instructions in two steps. The constructor
 * reads the chunk's index, byte range and start request from a JSON object. parseStartResponse
 * later reads the upload and end requests from the server's answer to that start request.
 * RetryUploader sends the bytes to the upload request's URL, so parseStartResponse must succeed
 * before an upload. Progress and the final result are stored through setters.
 */
package app.upload;

import com.eldaza.android.stringr.upload.UploadException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import com.google.gson.stream.JsonReader;

/**
 * One chunk of an upload. Its index, byte range and start request are read from JSON; the upload and end
 * requests are read from the start response.
 */
public class ChunkToUpload
{
    private int index;
    /**
     * Boxed so that a missing key stays null and can be detected after parsing.
     */
    private Long byteRangeStart = null;
    private Long byteRangeEnd = null;

    //the file that contains this chunk data
    private final File file;
    private UploadRequest startRequest;
    private UploadRequest uploadRequest;
    private UploadRequest endRequest;
    /**
     * Byte count of the chunk, end minus start, fixed at construction.
     */
    private final Long size;
    private long bytesSent;
    private ChunkUploadResult result;

    public ChunkToUpload(File file, JsonReader reader) throws UploadException
    {
        this.file = file;
        try {
            // The reader must be positioned at the chunk's object. The whole object, unknown keys
            // included, is consumed, leaving the reader just after it.
            reader.beginObject();

        while (reader.hasNext()) {

                switch (reader.nextName()) {
                    case "index":
                        index = reader.nextInt(); break;

                    case "byteRangeStart":
                        byteRangeStart = reader.nextLong(); break;
                    case "byteRangeEnd":
                        byteRangeEnd = reader.nextLong(); break;

                    case "startRequest":
                        startRequest = UploadRequest.read(reader); break;

                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
        }
        catch (IOException ex) {
            fail("create.json.invalid");
        }

        // Index is not checked and stays 0 when absent.
        if (startRequest == null || byteRangeStart == null || byteRangeEnd == null) {
            fail("create.json.missingRequiredData");
        }

        // Only reached when both bounds are set, because fail always throws. For example, start
        // 1048576 and end 2097152 give a size of 1048576.
        this.size = this.byteRangeEnd - this.byteRangeStart;
    }

    private void fail(String errorTag) throws UploadException
    {
        throw new UploadException("upload.error.chunkToUpload." + errorTag, "ChunkToUpload failed.");
    }

    public void parseStartResponse(String response) throws UploadException
    {
        if (response == null) {
            fail("start.response.empty");
        }

        // Keys other than the two requests are skipped. A later parse overwrites whichever
        // requests it contains.
        JsonReader reader = new JsonReader(new StringReader(response));
        try {
            reader.beginObject();
            while (reader.hasNext()) {

                switch (reader.nextName()) {
                    case "uploadRequest":
                        uploadRequest = UploadRequest.read(reader); break;

                    case "endRequest":
                        endRequest = UploadRequest.read(reader); break;

                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
        }
        catch (IOException ex) {
            fail("start.response.json.invalid");
        }
        if (endRequest == null || uploadRequest == null) {
            fail("start.response.missingRequiredData");
        }
    }

    public Long getByteRangeEnd() {
        return byteRangeEnd;
    }

    public Long getByteRangeStart() {
        return byteRangeStart;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public UploadRequest getEndRequest() {
        return endRequest;
    }

    public File getFile() {
        return file;
    }

    public Long getSize() {
        return size;
    }

    public UploadRequest getStartRequest() {
        return startRequest;
    }

    public UploadRequest getUploadRequest() {
        return uploadRequest;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public ChunkUploadResult getResult() {
        return result;
    }

    public void setResult(ChunkUploadResult result) {
        this.result = result;
    }
}
