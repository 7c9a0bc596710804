// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A node of a tree was checked or unchecked; source is the TreeView. */
public class TreeNodeCheckEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object nodeId;
    private Boolean checked;

    public TreeNodeCheckEvent(Object source) {
        super(source);
    }

    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Boolean getChecked() {
        return checked;
    }
}
