// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click/double click/expand on a tree node; source is the TreeView. */
public class TreeNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    private Object nodeId;
    private Object parentNodeId;

    public TreeNodeEvent(Object source) {
        super(source);
    }

    public TreeNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public void setParentNodeId(Object parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
