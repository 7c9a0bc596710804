// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.field.events;

import java.util.EventObject;

/** Fired before the detail of the selected base data of an F7 field opens; setCancel(true) stops it. */
public class BeforeF7ViewDetailEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    private Object pkId;

    public BeforeF7ViewDetailEvent(Object source) {
        super(source);
    }

    public BeforeF7ViewDetailEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
