// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import java.io.Serializable;

/**
 * Names the callback id of a confirm box and (optionally) the plug-in class that receives its answer.
 * When the user answers, the host calls {@code confirmCallBack(MessageBoxClosedEvent)} on the plug-in whose class name
 * matches, or on every plug-in of the view when no class name was given.
 */
public class ConfirmCallBackListener implements Serializable {

    private static final long serialVersionUID = 1L;

    private String callBackId;
    private String className;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public void setCallBackId(String callBackId) {
        this.callBackId = callBackId;
    }

    /** Class name of the plug-in that gets the answer; null means every plug-in of the view. */
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
