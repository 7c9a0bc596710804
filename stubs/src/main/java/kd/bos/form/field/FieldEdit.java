// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * The editor of one field of the model (head field or entry column). Keeps the field key, the entry it belongs to
 * and whether it is required.
 */
public class FieldEdit extends Control {

    private String fieldKey;
    private String entryKey;
    private String entryControlKey;
    private boolean mustInput;
    private IDataModel model;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return fieldKey != null ? fieldKey : key;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setEntryControlKey(String entryControlKey) {
        this.entryControlKey = entryControlKey;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The model set on this editor, else the model of its view. */
    @Override
    public IDataModel getModel() {
        return model != null ? model : super.getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }
}
