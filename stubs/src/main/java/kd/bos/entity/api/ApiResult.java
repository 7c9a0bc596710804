// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.api;

/** Result of a service call: a success flag, an error code and message, and the returned data. */
public class ApiResult {

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public ApiResult() {
    }

    /** A successful result carrying the data. */
    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        r.setData(data);
        return r;
    }

    /** A failed result with this message. */
    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setMessage(message);
        return r;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", errorCode=" + errorCode + ", message=" + message + ", data=" + data + "}";
    }
}
