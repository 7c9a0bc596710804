// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

/** Fired before a form closes; setCancel(true) keeps it open; checkDataChange asks whether unsaved changes are checked. */
public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
