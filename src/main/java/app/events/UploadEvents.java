package app.events;

import app.upload.TransactionToUpload;

/**
 * Told of each change of state of an upload transaction.
 */
public interface UploadEvents {
    void onUploading(TransactionToUpload task);

    void onDone(TransactionToUpload task);

    void onFailed(TransactionToUpload task, String errorTag);

    void onAborted(TransactionToUpload task, String message);
}
