// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a {@link DynamicObjectType}. The value of a property in a {@link DynamicObject} is kept in the
 * object's value map under {@link #getName()}; this class reads and writes it there. Subclasses (the field
 * properties in kd.bos.entity.property) override {@link #createDefaultValue(DynamicObject)} and
 * {@link #convertValue(DynamicObject, Object)} to give their default and to normalise what is set.
 */
public class DynamicProperty implements IDataEntityProperty, Cloneable {

    private String name;
    private LocaleString displayName;
    private String alias;
    private Class<?> propertyType = Object.class;
    private Object defaultValue;
    private IDataEntityType parent;
    private int ordinal = -1;
    private boolean dbIgnore;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        if (propertyType != null) {
            this.propertyType = propertyType;
        }
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (!obj.containsStoredValue(name)) {
            Object d = createDefaultValue(obj);
            if (d != null && keepsDefault()) {
                obj.putStoredValue(name, d);
            }
            return d;
        }
        return obj.getStoredValue(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        obj.putStoredValue(name, convertValue(obj, value));
    }

    /** Value of an unset property. */
    protected Object createDefaultValue(DynamicObject owner) {
        return defaultValue;
    }

    /** Whether a created default is stored in the object (true for mutable defaults such as collections). */
    protected boolean keepsDefault() {
        return false;
    }

    /** Normalises a value being set (e.g. a Number to BigDecimal); plain properties keep it as is. */
    protected Object convertValue(DynamicObject owner, Object value) {
        return value;
    }

    /** Called by {@link DynamicObjectType#addProperty} once this property belongs to the type. */
    protected void onAddedTo(DynamicObjectType type) {
    }

    /** Shallow copy; {@link DynamicObjectType#clone()} uses it and re-parents the copy. */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
