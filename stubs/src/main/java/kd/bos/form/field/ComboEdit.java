// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Editor of a combo field; keeps the items offered (replacing the metadata's when set). */
public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<ComboItem>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<ComboItem>() : comboItems;
    }
}
