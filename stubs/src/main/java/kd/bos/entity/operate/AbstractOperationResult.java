// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * What an operation did: whether it succeeded, the pks of the entities it handled successfully, how many
 * it was given, its errors and validation results, and the message to show (and whether to show it).
 */
public abstract class AbstractOperationResult {

    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<Object>();
    private int billCount;
    private String message;
    private boolean showMessage = true;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<OperateErrorInfo>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Pks of the entities handled successfully (the live list). */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> pkIds) {
        successPkIds.clear();
        if (pkIds != null) {
            successPkIds.addAll(pkIds);
        }
    }

    /** Number of entities the operation was given. */
    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** Errors raised while running (not by validators), the live list. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult == null ? new ValidateResultCollection() : validateResult;
    }

    /** The run errors followed by the validation errors (a new list; each item is an OperateErrorInfo). */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<IOperateInfo>(allErrorInfo);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{success=" + success + ", successPkIds=" + successPkIds
                + ", billCount=" + billCount + ", message=" + message + ", errors=" + getAllErrorOrValidateInfo() + "}";
    }
}
