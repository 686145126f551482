/*
 * Holds one operation's outcome, made by one of four factories; the status decides which fields
 * are filled, and isSuccess and isHttpFailure split an answered request by its HTTP code.
 */
package app.network;

import app.results.ResultStatus;

/**
 * What an operation posts: LOADING, SUCCESS when the server answered (with any HTTP status), or
 * ERROR for a failure found on the device (status 0), with a code that observers dispatch on.
 * An ERROR may instead carry two string resources, a title and a message, to show.
 */
public class ServerResult {
    private ResultStatus status;
    private int responseStatusCode;
    private String responseBody;
    private String errorCode;
    private String errorMessage;
    /**
     * Zero until ofCodes or setCodes sets it, because int fields default to 0; the same holds for
     * messageRes.
     */
    private int titleRes;
    private int messageRes;

    private ServerResult(ResultStatus status) {
        this.status = status;
    }

    public static ServerResult success(int responseStatusCode, String responseBody) {
        ServerResult result = new ServerResult(ResultStatus.SUCCESS);
        result.responseStatusCode = responseStatusCode;
        result.responseBody = responseBody;
        return result;
    }

    /**
     * Leaves responseBody null, so only the error code and message describe the failure.
     */
    public static ServerResult ofError(int responseStatusCode, String errorCode, String errorMessage) {
        ServerResult result = new ServerResult(ResultStatus.ERROR);
        result.responseStatusCode = responseStatusCode;
        result.errorCode = errorCode;
        result.errorMessage = errorMessage;
        return result;
    }

    public static ServerResult loading() {
        return new ServerResult(ResultStatus.LOADING);
    }

    /**
     * Leaves responseStatusCode at 0 and errorCode null, so toShortString gives "ServerResult
     * [ERROR 0]".
     */
    public static ServerResult ofCodes(int titleRes, int messageRes) {
        ServerResult result = new ServerResult(ResultStatus.ERROR);
        result.setCodes(titleRes, messageRes);
        return result;
    }

    public void setCodes(int titleRes, int messageRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getMessageRes() {
        return messageRes;
    }

    /**
     * The server answered, with a status of 300 or more.
     */
    public boolean isHttpFailure() {
        // With status 302 this is true and isSuccess is false; an ERROR result is neither,
        // whatever its code, because both checks need SUCCESS.
        return status == ResultStatus.SUCCESS && responseStatusCode >= 300;
    }

    /**
     * The server answered, with a status below 300.
     */
    public boolean isSuccess() {
        return status == ResultStatus.SUCCESS && responseStatusCode < 300;
    }

    public boolean isError() {
        return status == ResultStatus.ERROR;
    }

    public ResultStatus getStatus() {
        return status;
    }

    /**
     * Changes only the status: fields set before stay, so an ERROR switched to SUCCESS keeps its
     * errorCode and message.
     */
    public void setStatus(ResultStatus status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Returns the same field as getResponseBody.
     */
    public String getBody() {
        return responseBody;
    }

    public int getResponseStatusCode() {
        return responseStatusCode;
    }

    public String toShortString() {
        return "ServerResult [" + status + " " + responseStatusCode + (errorCode == null ? "" : " " + errorCode) + "]";
    }

    /**
     * Unlike toShortString, this adds the error message and the whole response body, so its length
     * grows with the body.
     */
    public String toFullString() {
        return "ServerResult [" + status + " " + responseStatusCode + ", errorCode=" + errorCode
                + ", errorMessage=" + errorMessage + ", body=" + responseBody + "]";
    }
}
