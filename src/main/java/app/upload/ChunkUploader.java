/*
 * Drives a whole upload as a chain of asynchronous steps, each started from the success callback
 * of the step before it. beginUpload creates the remote video if needed, then sends the task's
 * objects that are not done, one at a time. For each object it registers the upload and sends the
 * chunks one at a time (start request, byte upload, result post). It then attaches the object to
 * the video. Both queues are consumed front-first by recursion through callbacks, and each advance
 * checks the global abort flag first. The client is set in beginUpload, and currentObject tracks
 * the object in flight for abort and error handling.
 */
package app.upload;

import android.content.Context;

import com.eldaza.android.stringr.upload.UploadException;

import api.ApiResult;

import callback.FailureCallback;
import callback.SuccessCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util.CollectionUtils;
import app.util.FileUtils;

public class ChunkUploader  {

    /**
     * Set by beginUpload before any request goes out; every request below goes through it.
     */
    RetryUploader client = null;
    /**
     * Assigned only in uploadObject and never cleared here, so after an object finishes it still
     * points at that object until a new uploader replaces this one.
     */
    private ObjectToUpload currentObject = null;

    private static void reportChunkProgress(ChunkToUpload chunk, ObjectToUpload object, long bytesSent) {
        // Once the task is aborted, byte progress is dropped, so the listener gets no more
        // updates.
        if (UploadManager.isAborted()) return;
        chunk.setBytesSent(bytesSent);
        object.onChunkProgress(chunk);
    }

    /**
     * Final step of an object: the last of its 3n+2 progress steps, then the done state, then the
     * caller's callback with null.
     */
    private static void finishObject(ObjectToUpload object, SuccessCallback success, Void result) {
        object.completeStep();
        object.onDone();
        success.onSuccess(null);
    }

    /**
     * Runs after every chunk of the object has gone up; it attaches the object to the video before
     * finishObject runs.
     */
    private void finishObjectStart(Context context, String videoId, ObjectToUpload object, SuccessCallback success, FailureCallback failure, Void result) {
        SuccessCallback<Void> finish = aVoid -> finishObject(object, success, aVoid);
        postObjectStart(context, videoId, object, finish, failure);
    }

    private void handleObjectStartResponse(ObjectToUpload object, Context context, String videoId, SuccessCallback success, FailureCallback failure, ApiResult apiResult) {

        try {
            // Parsing fills in the object's upload id, abort request and chunk list. A bad body
            // ends the chain through failure, and nothing more is sent for this object.
            object.parseStartResponse(apiResult.getBody());
        } catch (UploadException e) {
            failure.onError(e.getUploadId());
            return;
        }

        // First progress step of the object.
        object.completeStep();
        // Copy, because uploadChunks removes entries from the list it is given; the object's own
        // chunk list stays whole.
        List<ChunkToUpload> chunks = new ArrayList<ChunkToUpload>(object.getChunks());
        SuccessCallback<Void> success1 = aVoid -> finishObjectStart(context, videoId, object, success, failure, aVoid);
        uploadChunks(context, chunks, object, success1, failure);
    }

    /**
     * Every state except done counts as pending, so failed, aborted and queued objects are all
     * sent again on a later run.
     */
    private static boolean isNotDone(ObjectToUpload obj) {
        return UploadState.done != obj.getState();
    }

    /**
     * Called once the video exists. Objects already done are skipped, so running the same task
     * again resends only the rest.
     */
    private void uploadPendingObjects(TransactionToUpload task, Context context, SuccessCallback success, FailureCallback failure, Void result) {

        List pending = CollectionUtils.filter(task.getClips(), obj -> isNotDone((ObjectToUpload) obj));
        uploadObjects(context, pending, task, success, failure);
    }

    private void continueChunkUpload(Context context, List<ChunkToUpload> queue, ObjectToUpload object, SuccessCallback success, FailureCallback failure, Void _void) {
        uploadChunks(context, queue, object, success, failure);
    }

    private void continueObjectUpload(Context context, List<ObjectToUpload> queue, TransactionToUpload task, SuccessCallback success, FailureCallback failure, Void result) {
        uploadObjects(context, queue, task, success, failure);
    }

    private void finishChunkUpload(ObjectToUpload object, Context context, ChunkToUpload chunk, SuccessCallback success, FailureCallback failure, Void result) {

        // Second of the chunk's three steps: the bytes are up and the result is stored, so the
        // result now goes to the end URL.
        object.completeStep();

        SuccessCallback<ApiResult> success1 = o -> this.onChunkUploaded(object, success, o);

        postChunkResult(context, chunk, success1, failure);
    }

    private void handleChunkStartResponse(ChunkToUpload chunk, FailureCallback failure, ObjectToUpload object, Context context, SuccessCallback success, ApiResult apiResult) {

        try {
            chunk.parseStartResponse(apiResult.getBody());
        } catch (UploadException e) {
            failure.onError(e.getUploadId());
            return;
        }

        // First of the chunk's three progress steps.
        object.completeStep();
        SuccessCallback<Void> success1 = _void -> finishChunkUpload(object, context, chunk, success, failure, _void);

        uploadChunkBytes(context, chunk, object, success1, failure);
    }

    /**
     * Third step for the chunk; calling success moves uploadChunks on to the next chunk.
     */
    private static void onChunkUploaded(ObjectToUpload object, SuccessCallback success, ApiResult apiResult) {
        object.completeStep();
        success.onSuccess(null);
    }

    private static void storeChunkResult(ChunkToUpload chunk, SuccessCallback<Void> success, ChunkUploadResult chunkData) {
        chunk.setResult(chunkData);
        success.onSuccess(null);
    }

    private static void notifySuccess(SuccessCallback<Void> success, ApiResult errorDetail) {
        success.onSuccess(null);
    }

    /**
     * Success is signalled only after the task has parsed the response; a parse failure stops the
     * chain before any object is sent.
     */
    private static void handleVideoResponse(TransactionToUpload task, SuccessCallback<Void> success, FailureCallback failure, ApiResult apiResult) {

        try {
            task.parseStartResponse(apiResult.getBody());
        } catch (UploadException e) {
            failure.onError(e.getUploadId());
            return;
        }
        success.onSuccess(null);
    }

    void sendStartRequest(Context context, ChunkToUpload chunk, SuccessCallback success, FailureCallback failure) {

        // Posted with a null body to the start URL that the chunk received in its object's start
        // response.
        client.postWithRetry(context, chunk.getStartRequest().getUrl(), null, success, failure);
    }

    /**
     * Registers one object's upload. The response goes to whatever callback uploadObject passed
     * in, which is handleObjectStartResponse.
     */
    void createUpload(String videoId, ObjectToUpload object, Context context, SuccessCallback success, FailureCallback failure) {

        String json;

        try {
            json = object.toCreateJson(videoId);
        } catch (UploadException e) {
            failure.onError(e.getUploadId());
            return;
        }

        String url = "/api/uploads";
        client.postWithRetry(context, url, json, success, failure);
    }

    void createVideo(Context context, TransactionToUpload task, SuccessCallback<Void> success, FailureCallback failure) {

        String json;

        try {
            if (task.getRemoteId() != null) {
                success.onSuccess(null);   // It's already created, so do not create it again.
                return;
            }

            json = task.toJson();
        } catch (UploadException e) {
            failure.onError(e.getUploadId());
            return;
        }

        String url = "/api/videos/";

        // The task only sees the response here, before the pending objects are sent.
        SuccessCallback<ApiResult> success1 = o -> handleVideoResponse(task, success, failure, o);

        client.postWithRetry(context, url, json, success1, failure);
    }

    /**
     * Takes the first chunk off the list and sends it; its success re-enters here with the
     * shortened list. Example: with chunks [a, b], a is sent, then b, then the empty list calls
     * success. The abort check runs before each chunk, so an abort takes effect between chunks.
     */
    void uploadChunks(Context context, List<ChunkToUpload> chunks, ObjectToUpload object, SuccessCallback success, FailureCallback failure) {

        if (UploadManager.isAborted()) {
            failure.onError("upload.error.aborted");
            return;
        }

        if (chunks.size() == 0) {
            success.onSuccess(null);
        } else {
            ChunkToUpload chunk = chunks.remove(0);
            SuccessCallback<Void> success1 = aVoid -> continueChunkUpload(context, chunks, object, success, failure, aVoid);
            startChunk(context, chunk, object, success1, failure);
        }
    }

    /**
     * Same front-first recursion as uploadChunks, but over objects. The list passed in is
     * consumed, and the abort check runs before each object.
     */
    void uploadObjects(Context context, List<ObjectToUpload> objects, TransactionToUpload task, SuccessCallback success, FailureCallback failure) {

        if (UploadManager.isAborted()) {
            failure.onError("upload.error.aborted");
            return;
        }

        if (objects.size() == 0) {
            success.onSuccess(null);
        } else {
            // Read for each object after createVideo has finished, so each object gets the task's
            // remote id as it stands at that moment.
            String videoId = task.getRemoteId();
            ObjectToUpload object = objects.remove(0);

            SuccessCallback<Void> success1 = aVoid -> continueObjectUpload(context, objects, task, success, failure, aVoid);

            uploadObject(context, videoId, object, success1, failure);
        }
    }

    /**
     * Sends the chunk's start request with no body. Its response is what handleChunkStartResponse
     * parses.
     */
    void startChunk(Context context, ChunkToUpload chunk, ObjectToUpload object, SuccessCallback success, FailureCallback failure) {

        SuccessCallback<ApiResult> success1 = apiResult -> handleChunkStartResponse(chunk, failure, object, context, success,
                apiResult);

        sendStartRequest(context, chunk, success1, failure);

    }

    /**
     * Reads the chunk's whole byte range into one array, then uploads it. A read error fails the
     * chain with a fixed code.
     */
    void uploadChunkBytes(Context context, ChunkToUpload chunk, ObjectToUpload object, SuccessCallback success, FailureCallback failure) {

        try {
            byte[] bytes = readChunkBytes(chunk);
            SuccessCallback<ChunkUploadResult> success1 = result -> storeChunkResult(chunk, success, result);
            // Each progress report records bytes sent on the chunk and feeds the object's in-step
            // progress.
            client.uploadChunkWithRetry(context, chunk, bytes, success1, failure,
                    bytesSent -> reportChunkProgress(chunk, object, bytesSent));

        } catch (IOException e) {
            failure.onError("upload.error.readChunkBytes");
        }
    }

    void uploadObject(Context context, String videoId, ObjectToUpload object, SuccessCallback success, FailureCallback failure) {

        // The object is marked uploading and recorded as current before any request goes out, so
        // an abort or error during registration can reach it.
        object.start();
        currentObject = object;

        SuccessCallback<ApiResult> success1 = apiResult -> handleObjectStartResponse(object, context, videoId, success, failure,
                apiResult);

        createUpload(videoId, object, context, success1, failure);
    }

    void beginUpload(Context context, TransactionToUpload task, RetryUploader retryUploader, SuccessCallback<Void> success, FailureCallback failure) {

        // Stored first, since createVideo already needs it.
        client = retryUploader;

        SuccessCallback<Void> success1 = aVoid -> uploadPendingObjects(task, context, success, failure, aVoid);

        createVideo(context,
                task,
                success1,
                failure);
    }

    public ObjectToUpload getCurrentObject() {
        return currentObject;
    }

    /**
     * The chunk result goes to the chunk's end request URL.
     */
    void postChunkResult(Context context, ChunkToUpload chunk, SuccessCallback success, FailureCallback failure) {

        String json;

        try {
            json = chunk.getResult().toJson();
        } catch (UploadException e) {
            failure.onError(e.getUploadId());
            return;
        }

        client.postWithRetry(context, chunk.getEndRequest().getUrl(), json, success, failure);
    }

    void postObjectStart(Context context, String videoId, ObjectToUpload object, SuccessCallback success, FailureCallback failure) {

        String json;
        try {
            String url = "/api/videos/" + videoId + "/uploads";
            // The body names only the upload id parsed from the start response.
            json = object.toUploadJson();

            SuccessCallback<ApiResult> success1 = o -> notifySuccess(success, o);

            client.postWithRetry(context, url, json, success1, failure);

        } catch (UploadException e) {
            failure.onError(e.getUploadId());
        }
    }

    byte[] readChunkBytes(ChunkToUpload chunk) throws IOException {
        // The range bounds go to FileUtils exactly as the chunk gives them.
        return FileUtils.readFileRange(chunk.getFile().getPath(), chunk.getByteRangeStart(), chunk.getByteRangeEnd());
    }

}
