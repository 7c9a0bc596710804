// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;

/** A drop-down field: its value is the text value of one of its items (anything else set is turned to text). */
public class ComboProp extends FieldProp {

    private List<ValueMapItem> comboItems = new ArrayList<ValueMapItem>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public ComboProp(String name) {
        this();
        setName(name);
    }

    /** The items in designed order (the live list). */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<ValueMapItem>() : comboItems;
    }

    @Override
    protected Object convertValue(DynamicObject owner, Object value) {
        if (value == null || value instanceof String) {
            return value;
        }
        return String.valueOf(value);
    }
}
