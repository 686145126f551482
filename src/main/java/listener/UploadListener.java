package listener;

import app.upload.ObjectToUpload;

/**
 * Told of each change of one object of the upload.
 */
public interface UploadListener {
    void onObjectStarted(ObjectToUpload object);

    void onObjectProgress(ObjectToUpload object);

    void onObjectFailed(ObjectToUpload object);

    void onObjectDone(ObjectToUpload object);
}
