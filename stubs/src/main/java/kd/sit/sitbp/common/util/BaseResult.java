// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of a platform call: success flag, message and data.
 */
public class BaseResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String message;

    private T data;

    public BaseResult() {
    }

    public BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /** A successful result carrying data. */
    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, null, data);
    }

    /** A failed result with a message and (optionally) data describing the failure. */
    public static <T> BaseResult<T> fail(String message, T data) {
        return new BaseResult<>(false, message, data);
    }

    /**
     * The map form of a result, as returned by the open services: keys "success", "code",
     * "message" and "data".
     */
    public static Map<String, Object> packageResult(boolean success, String code, String message, Object data) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", success);
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
