// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

/** Fired on the parent plug-in named by a CloseCallBack when the child form closes; carries the action id and the data the child returned. */
public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String actionId;
    private Object returnData;

    public ClosedCallBackEvent(Object source) {
        super(source);
    }

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
