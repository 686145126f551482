package app.result;

import app.results.ResultStatus;

/**
 * The state of a BackgroundTask: loading, its value, or the exception it threw. An observer may
 * attach a title and a message (string resources) for the error it shows.
 */
public class TaskResult {
    private final ResultStatus status;
    public final Object value;
    private final Throwable error;
    private int titleRes;
    private int messageRes;

    private TaskResult(ResultStatus status, Object value, Throwable error) {
        this.status = status;
        this.value = value;
        this.error = error;
    }

    public static TaskResult loading() {
        return new TaskResult(ResultStatus.LOADING, null, null);
    }

    public static TaskResult success(Object value) {
        return new TaskResult(ResultStatus.SUCCESS, value, null);
    }

    public static TaskResult error(Throwable error) {
        return new TaskResult(ResultStatus.ERROR, null, error);
    }

    public ResultStatus getStatus() {
        return status;
    }

    public Throwable getError() {
        return error;
    }

    public void setErrorMessage(int titleRes, int messageRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getMessageRes() {
        return messageRes;
    }
}
