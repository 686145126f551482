/*
 * Process-wide entry point for the upload, exposed as static methods over one shared instance. It
 * owns the current task, the ChunkUploader that runs it and the RetryUploader that sends requests.
 * It starts the upload service, and it turns the chunk uploader's final success or failure into
 * broadcasts, a service stop and LiveData updates. As listener of the task and its objects, it
 * forwards state changes to stateLiveData and throttled change signals to uploadsChangedLiveData.
 * abort only flags state and stops the client; the running chain then fails, and onUploadError
 * sends that failure to handleAbort, which resets everything and tells the server.
 */
package app.upload;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import api.ApiResult;
import api.ApiCall;
import api.ApiRequest;

import callback.FailureCallback;
import callback.SuccessCallback;

import com.eldaza.android.stringr.model.entity.Request;
import com.eldaza.android.stringr.service.UploadService;

import app.logs.StringrLogger;

import app.events.UploadEvents;
import listener.UploadListener;

import app.events.UploadEvent;

import app.codec.JsonBodyCodec;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Video upload client
 */
public class UploadManager implements UploadEvents, UploadListener {

    /**
     * Every static method reads this instance.
     */
    public static UploadManager instance = new UploadManager();
    /**
     * Time of the last emitted progress signal in milliseconds; 0 means none yet, which lets the
     * first one through.
     */
    private long lastProgressTime = 0;
    /**
     * clearSelf replaces this, so any caller still holding the old task keeps an object the
     * manager no longer uses.
     */
    private TransactionToUpload uploadTask = new TransactionToUpload(this);
    private ChunkUploader chunkUploader = new ChunkUploader();
    private RetryUploader uploadClient = new RetryUploader();
    /**
     * Starts from the new task's state.
     */
    private final MutableLiveData<UploadEvent> stateLiveData = new MutableLiveData<>(UploadEvent.of(uploadTask.getState()));
    /**
     * Values are random strings used only as change signals.
     */
    private final MutableLiveData<String> uploadsChangedLiveData = new MutableLiveData<>(null);

    public static String getTitle() {
        return instance.uploadTask.getTitle();
    }

    public static TransactionToUpload getUploadTask() {
        return instance.uploadTask;
    }

    public static LiveData<UploadEvent> getStateLiveData() {
        return instance.stateLiveData;
    }

    private void handleAbort(Context context, String message) {

        StringrLogger.info("UploadManager.handleAbort");

        UploadRequest abortRequest = null;

        // Must be read before clearSelf, which swaps in a fresh ChunkUploader that has no current
        // object.
        if (chunkUploader.getCurrentObject() != null) {
            abortRequest = chunkUploader.getCurrentObject().getAbortRequest();
        }

        // The old task is kept because clearSelf replaces uploadTask and the notice must go to the
        // task that was aborted.
        TransactionToUpload task = uploadTask;
        clearSelf();
        // Runs after clearSelf, so anything it publishes follows the queued value that the reset
        // set.
        task.notifyAborted(message);

        // Send abort to server.
        sendAbortToServer(context, abortRequest);

        // Stop the upload service.
        stopUploadService(context);
    }

    /**
     * Unlike abort and success, there is no reset: the task keeps its clips and failed state, and
     * a later startUpload resends every object that is not done.
     */
    private void handleError(Context context, String errorCode) {

        StringrLogger.error("UploadManager.handleError. Upload failed. Error code: " + errorCode);
        if (chunkUploader.getCurrentObject() != null) {
            chunkUploader.getCurrentObject().onFailed();
        }
        uploadTask.markFailed(errorCode);
        sendFinishedBroadcast(context, false);
        stopUploadService(context);
    }

    /**
     * The finished broadcast names the task's title, so it goes out before the reset; then, as in
     * handleAbort, keep the task, reset the manager, and mark the old task done.
     */
    private void handleSuccess(Context context) {
        StringrLogger.info("UploadManager.handleSuccess");
        TransactionToUpload task = uploadTask;
        sendFinishedBroadcast(context, true);
        clearSelf();
        task.markDone();
        stopUploadService(context);
    }

    public static boolean isAborted() {
        return instance.uploadTask.getState() == UploadState.aborted;
    }

    public static boolean isQueueEmpty() {
        return instance.uploadTask.getClips().size() == 0;
    }

    public static boolean isFailed() {
        return instance.uploadTask.getState() == UploadState.failed;
    }

    /**
     * Both coordinates must be present and non-zero; 0 counts as unset.
     */
    public static boolean hasLocation() {

        return getLatitude() != null && getLatitude() != 0 &&
                getLongitude() != null && getLongitude() != 0;
    }

    public static boolean isUploading() {
        return instance.uploadTask.getState() == UploadState.uploading;
    }

    private static void onAbortServerSuccess(ApiResult errorDetail) {
        StringrLogger.info("Aborted upload on the server.");
    }

    private static void onAbortServerError(String errMessage) {
        StringrLogger.error("Failed to abort the upload on the server.");
    }

    private void onUploadSuccess(Context context, Void result) {
        handleSuccess(context);
    }

    private void onUploadError(Context context, String errorCode) {
        // abort sets the aborted state before the chain fails, so the state, not the error code,
        // picks the path.
        if (uploadTask.getState() == UploadState.aborted) {
            handleAbort(context, errorCode);
        } else {
            handleError(context, errorCode);
        }
    }

    public static void removeObject(ObjectToUpload object) {
        // Removal goes through ObjectToUpload.equals, so the first queued object with the same uri
        // and size is removed.
        instance.uploadTask.getClips().remove(object);
    }

    private void sendFinishedBroadcast(Context context, boolean isSuccess) {
        // The title is sent as transactionId, and the intent is limited to this app's package.
        String transactionId = uploadTask.getTitle();
        Intent intent = new Intent();
        intent.setAction("com.eldaza.transaction.finished");
        intent.setPackage(context.getPackageName());
        intent.putExtra("transactionId", transactionId);
        intent.putExtra("isSuccess", isSuccess);
        context.sendBroadcast(intent);
    }

    public static void setRequest(Request request) {
        instance.uploadTask.setPushId(request.getId());
        instance.uploadTask.setTitle(request.getTitle());
        // Only objects already queued get the request id; objects added later keep the id they
        // were built with.
        for (ObjectToUpload object : (List<ObjectToUpload>) getObjects()) {
            object.setRequestId(request.getId());
        }
    }

    public static void setDescription(String value) {
        instance.uploadTask.setDescription(value);
    }

    public static void setLocation(Double latitude, Double longitude, String uploadType) {
        instance.uploadTask.setLocation(latitude, longitude, uploadType);
    }

    public static void setUploadClient(RetryUploader client) {
        instance.uploadClient = client;
    }

    public static void setTags(String value) {
        instance.uploadTask.setTags(value);
    }

    public static void setTitle(String value) {
        instance.uploadTask.setTitle(value);
    }

    /**
     * Example: last signal at 1000 ms and now 1300 gives 300, so the signal is held back; at 1600
     * it passes. lastProgressTime moves only when a signal goes out.
     */
    private boolean canEmitProgress() {

        if (lastProgressTime == 0) return true;

        long nowTime = new Date().getTime();

        long elapsed = nowTime - lastProgressTime;

        if (elapsed < 500) return false;

        return true;
    }

    private void startUploadService(Context context) {
        Intent serviceIntent = new Intent(context, UploadService.class);
        StringrLogger.info("UploadManager.startService");
        context.startService(serviceIntent);
    }

    public static void startUpload(Context context) {
        instance.beginUpload(context);
    }

    private void stopUploadService(Context context) {
        Intent serviceIntent = new Intent(context, UploadService.class);
        StringrLogger.info("UploadManager.stopService");
        context.stopService(serviceIntent);
    }

    private void beginUpload(Context context) {

        startUploadService(context);
        // Marked uploading before the chain starts, so its abort checks see the current state.
        uploadTask.markUploading();
        chunkUploader.beginUpload(context,
                uploadTask,
                uploadClient,
                o -> onUploadSuccess(context, o),
                s -> onUploadError(context, s)
        );

    }

    public static void abort() {

        // Only flags state and stops the client; the cleanup happens when the running chain
        // reports failure.
        instance.uploadTask.markAborted();

        ObjectToUpload obj = instance.chunkUploader.getCurrentObject();
        if (obj != null) {
            obj.abort();
        }

        instance.uploadClient.abort();
    }

    /**
     * Uses its own RetryUploader because clearSelf has just shut down the manager's client. Any
     * exception is logged and not rethrown, so abort cleanup goes on to stop the service.
     */
    private void sendAbortToServer(Context context, UploadRequest abortRequest) {

        if (abortRequest == null) {
            StringrLogger.info("Unable to send abort to server: no abort request");
            return;
        }

        StringrLogger.info("Send abort to Acme server:");

        String url = abortRequest.getUrl();

        try {
            String data = JsonBodyCodec.encode("USER CANCELLED");

            ApiCall failure = ApiCall
                    .create(url)
                    .withDefaults()
                    .body(data)
                    .build();
            ApiRequest apiRequest = new ApiRequest(context, failure);
            RetryUploader client = new RetryUploader(0);

            SuccessCallback<ApiResult> success = UploadManager::onAbortServerSuccess;
            FailureCallback failureCallback = UploadManager::onAbortServerError;
            client.sendRequestWithRetry(context, apiRequest, success, failureCallback);
        } catch (Exception e) {
            StringrLogger.error("Exception. UploadManager.abortServer. " + e.getMessage());
        }
    }

    public static void addObject(ObjectToUpload object) {
        // The manager becomes the object's listener, which start and the progress methods call
        // without a null check.
        object.setListener(instance);
        instance.uploadTask.getClips().add(object);
    }

    public static boolean isQueued() {
        return instance.uploadTask.getState() == UploadState.queued;
    }

    /**
     * Drops the current task and its objects and starts over with an empty task.
     */
    public static void requeue() {
        instance.clearSelf();
        instance.stateLiveData.setValue(UploadEvent.of(UploadState.queued));
    }

    /**
     * Replaces the task, uploader and client, shutting down the old client first. Both LiveData
     * streams are updated, and the state goes to queued.
     */
    private void clearSelf() {
        StringrLogger.info("UploadManager.clearSelf()");
        uploadTask = new TransactionToUpload(this);
        chunkUploader = new ChunkUploader();
        uploadClient.shutdown();
        uploadClient = new RetryUploader();
        uploadsChangedLiveData.setValue(null);
        stateLiveData.setValue(UploadEvent.of(UploadState.queued));
    }

    public static String getDescription() {
        return instance.uploadTask.getDescription();
    }

    public static Double getLatitude() {
        return instance.uploadTask.getLatitude();
    }

    public static Double getLongitude() {
        return instance.uploadTask.getLongitude();
    }

    public static LiveData<String> getUploadsChangedLiveData() {
        return instance.uploadsChangedLiveData;
    }

    public static List getObjects() {
        return instance.uploadTask.getClips();
    }

    public static String getPushId() {
        return instance.uploadTask.getPushId();
    }

    public static UploadState getState() {
        return instance.uploadTask.getState();
    }

    public static String getTags() {
        return instance.uploadTask.getTags();
    }

    @Override
    public void onAborted(TransactionToUpload task, String message) {
        UploadEvent event = UploadEvent.of(UploadState.aborted);
        event.setMessage(message);
        stateLiveData.setValue(event);
    }

    @Override
    public void onObjectProgress(ObjectToUpload object) {
        // At most one signal per 500 ms; signals held back are not sent later.
        if (canEmitProgress()) {
            uploadsChangedLiveData.setValue(UUID.randomUUID().toString());
            lastProgressTime = new Date().getTime();
        }
    }

    @Override
    public void onDone(TransactionToUpload task) {
        stateLiveData.setValue(UploadEvent.of(UploadState.done));
    }

    @Override
    public void onObjectStarted(ObjectToUpload object) {
        uploadsChangedLiveData.setValue(UUID.randomUUID().toString());
    }

    @Override
    public void onObjectFailed(ObjectToUpload object) {
        uploadsChangedLiveData.setValue(UUID.randomUUID().toString());
    }

    @Override
    public void onFailed(TransactionToUpload task, String message) {
        stateLiveData.setValue(UploadEvent.ofError(message));
    }

    @Override
    public void onUploading(TransactionToUpload task) {
        stateLiveData.setValue(UploadEvent.of(UploadState.uploading));
    }

    @Override
    public void onObjectDone(ObjectToUpload object) {
        uploadsChangedLiveData.setValue(UUID.randomUUID().toString());
    }
}
