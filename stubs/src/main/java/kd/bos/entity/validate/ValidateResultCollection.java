// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** What the validators of an operation found: the errors per data entity; successful when there is none. */
public class ValidateResultCollection {

    private final List<OperateErrorInfo> errorInfos = new ArrayList<OperateErrorInfo>();
    private String message;

    public boolean isSuccess() {
        return errorInfos.isEmpty();
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
    }

    /** The errors found, in the order the validators reported them (the live list). */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    /** A summary message, if the operation set one; else the error messages joined by new lines (null when none). */
    public String getMessage() {
        if (message != null || errorInfos.isEmpty()) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo e : errorInfos) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(e.getMessage());
        }
        return sb.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
