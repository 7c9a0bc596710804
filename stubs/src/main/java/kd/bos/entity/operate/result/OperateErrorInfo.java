// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.operate.result;

/** An error of an operation on one data entity: its pk, an error code, a title and the message. */
public class OperateErrorInfo implements IOperateInfo {

    private Object pkValue;
    private String errorCode;
    private String title;
    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public OperateErrorInfo(String errorCode, Object pkValue, String title, String message) {
        this.errorCode = errorCode;
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return pkValue + ": " + message;
    }
}
