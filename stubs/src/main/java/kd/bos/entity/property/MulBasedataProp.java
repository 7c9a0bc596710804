// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A multi-select base-data field. Its value is a {@link MulBasedataDynamicObjectCollection} of rows of the
 * item type, each row holding the referenced object in "fbasedataid" (a {@link BasedataProp}, so also
 * "fbasedataid_id") and a row id in "pkid". Setting a collection copies it: rows of the item type are kept,
 * other objects are taken as the referenced objects themselves.
 */
public class MulBasedataProp extends FieldProp {

    /** Key of the reference in an item row. */
    public static final String BASEDATA_KEY = "fbasedataid";

    private String baseEntityId;
    private DynamicObjectType itemType;

    public MulBasedataProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public MulBasedataProp(String name, String baseEntityId) {
        this();
        setName(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        this.itemType = null;
    }

    /** Type of the rows (built on first use from the field key and the base entity). */
    public DynamicObjectType getItemType() {
        if (itemType == null) {
            DynamicObjectType t = new DynamicObjectType(getName());
            t.setPrimaryKey(new LongProp("pkid"));
            t.addProperty(new BasedataProp(BASEDATA_KEY, baseEntityId));
            if (getParent() instanceof DynamicObjectType) {
                t.setParent((DynamicObjectType) getParent());
            }
            itemType = t;
        }
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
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
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }

    @Override
    protected boolean keepsDefault() {
        return true;
    }

    @Override
    protected Object convertValue(DynamicObject owner, Object value) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(getItemType(), owner);
        if (value == null) {
            return rows;
        }
        if (!(value instanceof Collection)) {
            throw new IllegalArgumentException(getName() + " takes a collection, not " + value.getClass().getName());
        }
        for (Object o : (Collection<?>) value) {
            DynamicObject d = (DynamicObject) o;
            if (d.getDynamicObjectType() != null && d.getDynamicObjectType().getProperty(BASEDATA_KEY) != null) {
                rows.add(d);
            } else {
                rows.addNew().set(BASEDATA_KEY, d);
            }
        }
        return rows;
    }

    @Override
    public Object clone() {
        MulBasedataProp copy = (MulBasedataProp) super.clone();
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
