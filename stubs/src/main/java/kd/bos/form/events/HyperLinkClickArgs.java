// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

/** Fired when a hyperlink cell of a list is clicked; wraps the HyperLinkClickEvent (field name and row). */
public class HyperLinkClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    private HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(Object source) {
        super(source);
    }

    public HyperLinkClickArgs(Object source, HyperLinkClickEvent hyperLinkClickEvent) {
        super(source);
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent == null ? null : hyperLinkClickEvent.getFieldName();
    }
}
