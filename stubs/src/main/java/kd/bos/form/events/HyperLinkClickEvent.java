// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

/** A click on a hyperlink cell; source is the list/grid control. */
public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private int rowIndex;

    public HyperLinkClickEvent(Object source) {
        super(source);
    }

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }
}
