// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TreeNodeQueryListener extends EventListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}
