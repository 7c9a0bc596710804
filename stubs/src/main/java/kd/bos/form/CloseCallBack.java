// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import java.io.Serializable;

/**
 * Names the plug-in (by class name) and the action id that receive a child form's close:
 * when the child closes, the host calls {@code closedCallBack(ClosedCallBackEvent)} on the parent view's plug-in
 * whose class name matches, with this action id.
 */
public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin == null ? null : plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
}
