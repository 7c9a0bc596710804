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

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
