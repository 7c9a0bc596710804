// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/** Fired after a form operation ran; source is the FormOperate. */
public class AfterDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private String operateKey;
    private OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
