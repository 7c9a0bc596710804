// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of handling one batch of a multi-thread task, or of the whole task: success flag,
 * message, the data handled successfully and the original data of the batches that failed.
 */
public class BatchResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String message;

    private final List<T> successResult = new ArrayList<>();

    private final List<T> failResultOriginal = new ArrayList<>();

    /**
     * @param success            whether the batch was handled
     * @param failResultOriginal on failure, the batch's original data (kept as the failed data);
     *                           ignored on success
     */
    public BatchResult(boolean success, List<T> failResultOriginal) {
        this.success = success;
        if (!success && failResultOriginal != null) {
            this.failResultOriginal.addAll(failResultOriginal);
        }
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

    /** The data handled successfully (filled when results are merged into a task's final result). */
    public List<T> getSuccessResult() {
        return successResult;
    }

    /** The original data of the batches whose handling failed. */
    public List<T> getFailResultOriginal() {
        return failResultOriginal;
    }
}
