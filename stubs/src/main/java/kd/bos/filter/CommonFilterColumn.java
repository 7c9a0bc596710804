// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/** A common (always shown) filter column: its combo items, default values, multi-select, must-input, custom. */
public class CommonFilterColumn extends FilterColumn {

    private List<ComboItem> comboItems = new ArrayList<ComboItem>();
    private List<Object> defaultValues = new ArrayList<Object>();
    private boolean multi;
    private boolean mustInput;
    private boolean custom;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
