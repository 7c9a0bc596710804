// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A field of an entity (a column of its table): a {@link DynamicProperty} with the field settings of the
 * designed metadata (must-input flag, default value). Entries and other collections are not fields.
 */
public class FieldProp extends DynamicProperty {

    private boolean mustInput;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The value a new object gets for this field (the designed default, or none). */
    public Object getDefValue() {
        return getDefaultValue();
    }

    public void setDefValue(Object defValue) {
        setDefaultValue(defValue);
    }
}
