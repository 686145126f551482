/*
 * Checked exception that carries the ID of the upload that failed alongside its message, read back
 * through getUploadId.
 */
package com.eldaza.android.stringr.upload;

public class UploadException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String uploadId;

    public UploadException(String uploadId, String detailMessage) {
        super(detailMessage);
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }
}
