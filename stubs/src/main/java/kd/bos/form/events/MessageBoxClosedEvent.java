// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/** Fired on the plug-in named by a ConfirmCallBackListener when the user answers a confirm box. */
public class MessageBoxClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String callBackId;
    private MessageBoxResult result;
    private String customVaule;

    public MessageBoxClosedEvent(Object source) {
        super(source);
    }

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getCustomVaule() {
        return customVaule;
    }

    public void setCustomVaule(String customVaule) {
        this.customVaule = customVaule;
    }
}
