// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Fired before a click is handled; source is the clicked control. setCancel(true) stops the click. */
public class BeforeClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
