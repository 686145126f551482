package app.upload;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.logs.StringrLogger;
import api.ApiResult;
import api.ApiCall;
import api.ApiRequest;
import app.callbacks.ChunkProgressListener;
import callback.FailureCallback;
import callback.SuccessCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs requests and chunk uploads on one background scheduler thread and retries failures with
 * growing delays. Results and progress are posted to the context's main executor. attempts is
 * shared by all work on one instance and is reset only by a success. Only one failure listener is
 * held at a time.
 */
public class RetryUploader
{
    /**
     * With a single thread, queued requests run one after another. abort uses shutdownNow to drop
     * pending retries.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Counts consecutive failures. It picks the next retry delay and is compared against
     * maxAttempts.
     */
    int attempts = 0;
    protected int maxAttempts;
    boolean shouldRun = true;
    FailureCallback failureListener = null;
    ApiRequest currentRequest;
    /**
     * Held in a field so abort can disconnect an upload that is in progress.
     */
    volatile HttpURLConnection connection = null;

    /**
     * Receives the result of an asynchronous request or chunk upload.
     */
    public interface ResultCallback {
        void onResult(Object result);
    }

    public RetryUploader(int maxAttempts)
    {
        this.maxAttempts = maxAttempts;
    }

    public RetryUploader()
    {
        // With 40 attempts, retries are scheduled at attempts 1 through 40, with delays adding up
        // to 2687 s (about 45 minutes). That is 4×0.5 s, 5×1 s, 10×10 s, 10×60 s and 11×180 s, not
        // counting request time.
        this.maxAttempts = 40;
    }

    /**
     * Performs synchronous HTTP upload of a chunk's bytes.
     *
     * @param chunkToUpload Object containing the chunked upload parameters.
     * @param bytes The bytes to send.
     * @param listener Notified with the count of bytes written so far.
     * @return The result of the upload.
     */
    private ChunkUploadResult uploadBytes(ChunkToUpload chunkToUpload, byte[] bytes, ChunkProgressListener listener)
    {
        long startTime = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection) new URL(chunkToUpload.getUploadRequest().getUrl()).openConnection();
            connection.setDoOutput(true);
            // Fixed-length streaming sends Content-Length up front, so HttpURLConnection does not
            // buffer the whole body.
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setDoInput(true);
            connection.setRequestMethod(chunkToUpload.getUploadRequest().getMethod());

            for (HttpHeader h : (List<HttpHeader>) chunkToUpload.getUploadRequest().getHeaders()) {
                connection.addRequestProperty(h.getName(), h.getValue());
            }

            OutputStream outputStream = connection.getOutputStream();
            int bytesWritten = 0;
            final int bytesToWrite = bytes.length;
            // Writing in 16 KiB blocks gives one progress call per block. For example, 40000 bytes
            // go out as 16384, 16384 and 7232.
            final int MAX_BUFFER_SIZE = 16384;

            while (bytesWritten < bytesToWrite) {
                int sizeBuffer = Math.min(bytesToWrite - bytesWritten, MAX_BUFFER_SIZE);
                outputStream.write(bytes, bytesWritten, sizeBuffer);
                bytesWritten += sizeBuffer;
                listener.onProgress(bytesWritten);
            }
            outputStream.flush();
            outputStream.close();

            // HttpURLConnection throws from getInputStream for error statuses. Such responses land
            // in the catch, and the result carries status 0 and no body.
            int responseCode = connection.getResponseCode();
            String responseText = readResponse(connection);
            long timeTaken = (System.currentTimeMillis() - startTime);

            // Any status other than 200 is a failure, including other 2xx codes.
            return responseCode != HttpURLConnection.HTTP_OK
                ? ChunkUploadResult.failure(responseCode, responseText, bytesWritten, timeTaken)
                : ChunkUploadResult.successResult(responseCode, responseText, bytesWritten, timeTaken, connection.getHeaderField("ETag"));

        } catch (IOException e) {
            // Any I/O error becomes a failure with status 0 and 0 bytes, so the caller retries it
            // like any other failure.
            StringrLogger.error("uploadBytes.Exception " + e.getMessage());
        } finally {
            if (null != connection) {
                connection.disconnect();
                // The field is cleared so that a later abort does not touch a finished connection.
                connection = null;
            }
        }

        return ChunkUploadResult.failure(0, null, 0, (System.currentTimeMillis() - startTime));
    }

    /**
     * Schedules the upload of a chunk, after the current retry delay.
     *
     * @param context Application context.
     * @param chunkToUpload The chunk to be scheduled.
     * @param bytes The bytes to be scheduled.
     * @param resultCallback Receives the upload result.
     * @param progressListener Notified of upload progress.
     */
    private void scheduleUpload(
            Context context,
            ChunkToUpload chunkToUpload,
            byte[] bytes,
            ResultCallback resultCallback,
            ChunkProgressListener progressListener
    ) {
        // The delay is taken from attempts at scheduling time.
        long delay = getRetryDelay();
        Executor executor = ContextCompat.getMainExecutor(context);

        Runnable myRunnable = () -> uploadChunkAsync(chunkToUpload, bytes, executor, progressListener, resultCallback);

        // The first attempt also runs on the scheduler thread, never on the caller's thread.
        if (delay == 0) {
            scheduler.execute(myRunnable);
        } else {
            scheduler.schedule(myRunnable, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Determines how long to wait before the next retry.
     * We have quick retry in the beginning but later backoff.
     */
    private long getRetryDelay()
    {
        // By attempts: 0 gives no delay, 1 to 4 give 0.5 s, 5 to 9 give 1 s, 10 to 19 give 10 s,
        // 20 to 29 give 60 s, and 30 or more give 3 min.
        if (attempts == 0) {
            return 0;
        } else
        if (attempts < 5) {
            return 500;
        } else
        if (attempts < 10) {
            return 1000;
        } else
        if (attempts < 20) {
            return 10000;
        } else
        if (attempts < 30) {
            return 60000;
        } else {
            return 180 * 1000;
        }
    }

    /**
     * Reads the response from a given HttpURLConnection.
     *
     * @param connection The HttpURLConnection from which to read the response.
     * @return The response as a String.
     * @throws IOException If an I/O error occurs while reading the response.
     */
    private String readResponse(HttpURLConnection connection) throws IOException
    {
        StringBuilder responseText = new StringBuilder();
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream())
        );
        String line;
        // readLine drops line breaks, so a multi-line body is joined without separators.
        while ((line = reader.readLine()) != null) {
            responseText.append(line);
        }
        return responseText.toString();
    }

    /**
     * Handles the result of a request, updating attempts
     * and performing retries or notifying listeners.
     *
     * @param successListener Listener to notify on success.
     * @param url             The API URL.
     * @param context         The application context.
     * @param body            The request body for retry.
     * @param method          The HTTP method.
     * @param useSession      Whether to use session authentication.
     * @param callback        Listener for failure notifications.
     * @param result          The ApiResult result containing the response code.
     */
    private void handleRequestResult(
            SuccessCallback successListener,
            String url,
            Context context,
            String body,
            String method,
            boolean useSession,
            FailureCallback callback,
            ApiResult result
    ) {
        int statusCode = result.getStatus();

        // Only 200 succeeds. A success resets attempts, so the next request starts without delay.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            attempts = 0;
            currentRequest = null;
            successListener.onSuccess(result);
        } else {
            ++attempts;
            currentRequest = null;

            StringrLogger.error("Failure in: " + url + "; attempt: " + attempts + "; status: " + statusCode + "; body: " + result.getBody());

            // maxAttempts is checked before shouldRun, so an exhausted retry reports maxAttempts
            // even after an abort.
            if (attempts > maxAttempts) {
                notifyFailure("upload.error.maxAttempts");
            } else if (!shouldRun) {
                notifyFailure("upload.error.aborted");
            } else {
                // The retry builds a fresh request from the same url, body and method.
                requestWithRetry(
                    context,
                    url,
                    body,
                    method,
                    useSession,
                    successListener,
                    callback
                );
            }
        }
    }

    /**
     * Handles the result of a send operation and notifies the listener.
     *
     * @param successListener Listener to notify on success.
     * @param result          The ApiResult result containing the response code.
     */
    private void handleSendResult(
            SuccessCallback successListener,
            ApiResult result
    ) {
        int statusCode = result.getStatus();
        // No retry here. A non-200 status, or a null success listener, reports result.getError()
        // through the failure listener.
        if (statusCode == HttpURLConnection.HTTP_OK && null != successListener) {
            successListener.onSuccess(result);
        } else {
            notifyFailure(result.getError());
        }
    }

    /**
     * Delivers a result to the callback.
     *
     * @param callback The ResultCallback to notify.
     * @param result   The result to deliver.
     */
    private static void deliverResult(
            ResultCallback callback,
            ApiResult result
    ) {
        callback.onResult(result);
    }

    /**
     * Sends an API request synchronously and delivers the result asynchronously.
     *
     * @param request  The API request to send.
     * @param executor The Executor to use for the main thread.
     * @param callback The ResultCallback to notify.
     */
    private void sendAndDeliver(
            ApiRequest request,
            Executor executor,
            ResultCallback callback
    ) {
        ApiResult result = sendRequest(request);
        // The request runs on the scheduler thread, and only the result is handed to the main
        // executor.
        executor.execute(() -> deliverResult(callback, result));
    }

    /**
     * Reports progress on the currentThread.
     *
     * @param listener  The ChunkProgressListener to notify.
     * @param progress  The progress value to report.
     */
    private static void reportProgress(ChunkProgressListener listener, long progress)
    {
        listener.onProgress(progress);
    }

    /**
     * Schedules progress reporting on the given Executor.
     *
     * @param executor  The Executor to use for progress reporting.
     * @param listener  The ChunkProgressListener to notify.
     * @param progress  The progress value to report.
     */
    private static void scheduleProgress(Executor executor, ChunkProgressListener listener, long progress)
    {
        executor.execute(() -> reportProgress(listener, progress));
    }

    /**
     * Delivers a chunk upload result to the callback.
     *
     * @param callback The ResultCallback to notify.
     * @param result   The ChunkUploadResult to deliver.
     */
    private static void deliverChunkResult(
            ResultCallback callback,
            ChunkUploadResult result
    ) {
        callback.onResult(result);
    }

    /**
     * Uploads a chunk using the provided Executor for callbacks and delivers the result.
     *
     * @param chunkToUpload The chunk to upload.
     * @param bytes         The bytes to upload.
     * @param executor      The Executor to use for the main thread.
     * @param listener      The ChunkProgressListener to notify of progress.
     * @param resultHandler The ResultCallback to notify of the result.
     */
    private void uploadChunkAsync(
            ChunkToUpload chunkToUpload,
            byte[] bytes,
            Executor executor,
            ChunkProgressListener listener,
            ResultCallback resultHandler
    ) {
        // Each progress call is posted to the same executor before the result, so listeners see
        // all progress first.
        ChunkUploadResult result = uploadBytes(chunkToUpload, bytes, (progress) -> scheduleProgress(executor, listener, progress));
        executor.execute(() -> deliverChunkResult(resultHandler, result));
    }

    /**
     * Handles the result of a chunk upload operation, updating attempts
     * and performing retries or notifying listeners.
     *
     * @param successListener   Listener to notify on success.
     * @param context           The application context.
     * @param chunkToUpload     The chunk that was uploaded.
     * @param bytes             The bytes that were uploaded.
     * @param failureListener   Listener to notify on failure.
     * @param progressListener  Listener to notify of progress.
     * @param result            The ChunkUploadResult containing the response data.
     */
    private void handleChunkResult(
            SuccessCallback successListener,
            Context context,
            ChunkToUpload chunkToUpload,
            byte[] bytes,
            FailureCallback failureListener,
            ChunkProgressListener progressListener,
            ChunkUploadResult result
    ) {
        // A chunk failure retries the same chunk and bytes with the next, longer delay.
        if (result.isSuccess()) {
            attempts = 0;
            successListener.onSuccess(result);
        } else {
            ++attempts;
            StringrLogger.info("Failure in uploadChunk. attempt: " + attempts + "; " + result.getStatus() + "; " + result.getBody());

            if (attempts > maxAttempts) {
                notifyFailure("upload.error.maxAttempts");
            } else if (!shouldRun) {
                notifyFailure("upload.error.aborted");
            } else {
                uploadChunkWithRetry(
                    context,
                    chunkToUpload,
                    bytes,
                    successListener,
                    failureListener,
                    progressListener
                );
            }
        }
    }

    /**
     * Sends the ApiRequest to the server
     */
    ApiResult sendRequest(ApiRequest request)
    {
        ApiResult result;
        try {
            result = request.execute();
        }
        catch (Exception ex) {
            StringrLogger.error("sendRequest.Exception " + ex.getMessage());
            result = new ApiResult(false, ex.getMessage());
            result.setError("error.server.unreachable");
        }
        return result;
    }

    public void sendRequestWithRetry(
        Context context,
        ApiRequest request,
        SuccessCallback listener,
        FailureCallback failureListener
    ) {
        // This replaces any earlier failure listener, and only the latest one is notified. This
        // path does not check shouldRun and does not retry.
        this.failureListener = failureListener;
        sendRequestAsync(
            context,
            request,
            (result) -> handleSendResult(listener, (ApiResult) result)
        );
    }

    public void sendRequestAsync(
            Context context,
            ApiRequest request,
            ResultCallback callback
    ) {
        long delay = getRetryDelay();
        StringrLogger.info("RetryHelper.sendRequestAsync;  attempt: " + attempts + " delay: " + delay);
        Executor executor = ContextCompat.getMainExecutor(context);

        Runnable myRunnable = () -> sendAndDeliver(request, executor, callback);

        if (delay == 0) {
            scheduler.execute(myRunnable);
        } else {
            scheduler.schedule(myRunnable, delay, TimeUnit.MILLISECONDS);
        }
    }

    public void uploadChunkWithRetry(
        Context context,
        ChunkToUpload chunkToUpload,
        byte[] bytes,
        SuccessCallback successListener,
        FailureCallback failureListener,
        ChunkProgressListener progressListener
    ) {
        // An aborted or shut-down instance schedules nothing. After an abort its failure listener
        // already heard of it, so a chain still running from before the abort ends here without a
        // second report.
        if (!shouldRun) {
            StringrLogger.info("uploadChunkBitesWithRetry !shouldRun");
            notifyFailure("upload.error.aborted");
            return;
        }
        this.failureListener = failureListener;

        scheduleUpload(
            context,
            chunkToUpload,
            bytes,
            (result) -> handleChunkResult(successListener, context, chunkToUpload, bytes, failureListener, progressListener, (ChunkUploadResult) result),
            progressListener
        );
    }

    /**
     * Stops retries, cancels the current request and connection, drops queued tasks and notifies
     * the failure listener. The scheduler cannot be restarted, so later scheduling throws
     * RejectedExecutionException.
     */
    public void abort()
    {
        StringrLogger.info("RetryHelper.abort");
        shouldRun = false;
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        // Read once: the scheduler thread clears the field when an upload finishes.
        HttpURLConnection open = connection;
        if (open != null) {
            open.disconnect();
        }
        scheduler.shutdownNow();
        notifyFailure("upload.error.aborted");
    }

    public void shutdown()
    {
        // Already queued tasks, including delayed retries, still run. A failure after this is
        // reported as aborted instead of retried, since new scheduling is rejected.
        shouldRun = false;
        scheduler.shutdown();
    }

    void notifyFailure(String message)
    {
        // The listener is cleared after one call, so abort followed by another failure notifies it
        // only once.
        if (failureListener != null) {
            failureListener.onError(message);
            failureListener = null;
        }
    }

    protected ApiCall buildRequest(String url, String requestBody, String httpMethod, boolean useSession)
    {
        return ApiCall
            .create(url)
            .withMethod(httpMethod)
            .withBody(requestBody)
            .withSession(useSession);
    }

    public void requestWithRetry(
        Context context,
        String url,
        String requestBody,
        String method,
        boolean useSession,
        SuccessCallback successListener,
        FailureCallback failureListener
    ) {
        if (!shouldRun) {
            StringrLogger.info("requestWithRetry !shouldRun");
            notifyFailure("upload.error.aborted");
            return;
        }
        this.failureListener = failureListener;

        ApiCall apiFailure = buildRequest(url, requestBody, method, useSession);
        // Kept in currentRequest so abort can cancel it. It is cleared when its result arrives.
        currentRequest = new ApiRequest(context, apiFailure);

        this.sendRequestAsync(
            context,
            currentRequest,
            (result) -> handleRequestResult(successListener, url, context, requestBody, method, useSession, failureListener, (ApiResult) result)
        );
    }

    public void postWithRetry(
            Context context,
            String url,
            String postBody,
            SuccessCallback successListener,
            FailureCallback failureListener
    ) {
        // POST with session authentication.
        requestWithRetry(
            context,
            url,
            postBody,
            "POST",
            true,
            successListener,
            failureListener
        );
    }
}
