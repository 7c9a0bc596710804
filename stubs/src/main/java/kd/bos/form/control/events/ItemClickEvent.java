// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a toolbar/menu item; source is the toolbar control. */
public class ItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String itemKey;

    public ItemClickEvent(Object source) {
        super(source);
    }

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
