/*
 * Lifecycle values shared by the whole upload task and each queued object.
 */
package app.upload;

public enum UploadState {
    queued,
    uploading,
    done,
    failed,
    aborted
}
