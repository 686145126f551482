package api;

/**
 * The outcome of a request of the listener-based operations. success means that the server
 * answered, whatever the status; a failure carries an error code and a message instead.
 */
public class ApiResult {
    private final boolean success;
    private int statusCode;
    private String body;
    private String errorCode;
    private String message;

    public ApiResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    static ApiResult response(int statusCode, String body) {
        ApiResult response = new ApiResult(true, null);
        response.statusCode = statusCode;
        response.body = body;
        return response;
    }

    public static ApiResult withCode(String errorCode, String message) {
        ApiResult failure = new ApiResult(false, message);
        failure.errorCode = errorCode;
        return failure;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getStatus() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getCode() {
        return errorCode;
    }

    public String getError() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setError(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDescription() {
        return "status " + statusCode + ", body: " + body;
    }

    @Override
    public String toString() {
        return "ApiResult [success=" + success + ", " + getDescription() + ", errorCode=" + errorCode
                + ", message=" + message + "]";
    }
}
