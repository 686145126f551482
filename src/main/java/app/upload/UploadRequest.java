/*
 * Describes an HTTP request given by the server (method, URL and headers), read from one JSON
 * object inside a larger response. read consumes exactly that object, which leaves the reader
 * ready for the caller's next key.
 */
package app.upload;

import com.eldaza.android.stringr.upload.UploadException;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UploadRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String method;
    private final String url;
    private final List headers;

    public UploadRequest(String method, String url, List headers) {
        this.method = method;
        this.url = url;
        this.headers = headers;
    }

    public static UploadRequest read(JsonReader reader) throws UploadException {
        // Headers keep their arrival order as HttpHeader entries.
        List<HttpHeader> headers = new ArrayList();
        String url = null;
        String method = null;

        try {

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "method":
                        method = reader.nextString();
                        break;
                    case "url":
                        url = reader.nextString();
                        break;
                    case "headers":

                        // Headers arrive as an object mapping each name to a value that is read as
                        // a string.
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String headerName = reader.nextName();
                            String headerValue = reader.nextString();
                            headers.add(new HttpHeader(headerName, headerValue));
                        }
                        reader.endObject();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();

        } catch (IOException e) {
            throw new UploadException("upload.error.httpRequestJson.json.invalid", e.getMessage());
        }

        // Both url and method are required; headers may be empty.
        if (url == null || method == null) {
            throw new UploadException("upload.error.httpRequestJson.missingRequiredData", "");
        }

        return new UploadRequest(method, url, headers);
    }

    public List getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "UploadRequest [method=" + method + ", url=" + url + ", headers=" + headers + "]";
    }

}
