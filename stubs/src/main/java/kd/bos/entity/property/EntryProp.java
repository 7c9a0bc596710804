// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An entry (a child table) of an entity. Its value is the {@link DynamicObjectCollection} of the entry rows,
 * whose item type is {@link #getItemType()} (an {@link kd.bos.entity.EntryType} when built from metadata).
 * The collection is created on first read; setting a collection replaces the rows.
 */
public class EntryProp extends DynamicProperty {

    private DynamicObjectType itemType;

    public EntryProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        this();
        setName(name);
        setItemType(itemType);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
        if (itemType != null && getParent() instanceof DynamicObjectType) {
            itemType.setParent((DynamicObjectType) getParent());
        }
    }

    @Override
    public void setParent(IDataEntityType parent) {
        super.setParent(parent);
        if (itemType != null && parent instanceof DynamicObjectType) {
            itemType.setParent((DynamicObjectType) parent);
        }
    }

    @Override
    protected Object createDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    protected boolean keepsDefault() {
        return true;
    }

    @Override
    protected Object convertValue(DynamicObject owner, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
        if (value == null) {
            return rows;
        }
        if (!(value instanceof Collection)) {
            throw new IllegalArgumentException(getName() + " takes a collection, not " + value.getClass().getName());
        }
        for (Object o : new ArrayList<Object>((Collection<?>) value)) {
            rows.add((DynamicObject) o);
        }
        return rows;
    }

    @Override
    public Object clone() {
        EntryProp copy = (EntryProp) super.clone();
        if (itemType != null) {
            try {
                copy.itemType = (DynamicObjectType) itemType.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
        return copy;
    }
}
