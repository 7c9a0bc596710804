// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A base-data (reference) field. Its value is the referenced object; the type also gets a companion
 * property "&lt;key&gt;_id" holding the referenced id (0 when empty). Setting an object keeps it and its id;
 * setting an id (number or digit text) loads the referenced object through the reference loader the data
 * side registers ({@link #setReferenceLoader}); setting null, 0 or "" clears both.
 */
public class BasedataProp extends FieldProp {

    /** Suffix of the companion id property. */
    public static final String ID_SUFFIX = "_id";

    private static volatile BiFunction<String, Object, DynamicObject> referenceLoader;

    private String baseEntityId;
    private String displayProp = "name";
    private DynamicObjectType complexType;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    public BasedataProp(String name, String baseEntityId) {
        this();
        setName(name);
        this.baseEntityId = baseEntityId;
    }

    /** Registers how an id set on a base-data field is turned into the object: (entity number, id) -&gt; object or null. */
    public static void setReferenceLoader(BiFunction<String, Object, DynamicObject> loader) {
        referenceLoader = loader;
    }

    /** Number of the referenced entity (e.g. "hrpi_employee"). */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Key of the referenced entity's property shown for this field ("name" unless designed otherwise). */
    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** Type of the referenced object, when the metadata loader has set it. */
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** Name of the companion id property. */
    public String getRefIdPropName() {
        return getName() + ID_SUFFIX;
    }

    @Override
    protected void onAddedTo(DynamicObjectType type) {
        String idName = getRefIdPropName();
        if (type.getProperty(idName) == null) {
            type.addProperty(new RefIdProp(idName, getName()));
        }
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (value instanceof String && !(normaliseId(value) instanceof Long) && !((String) value).trim().isEmpty()) {
            // text that is no id (an import's number before its lookup) is held as it is, with no id
            obj.putStoredValue(getName(), value);
            if (obj.getDynamicObjectType() != null && obj.getDynamicObjectType().getProperty(getRefIdPropName()) != null) {
                obj.putStoredValue(getRefIdPropName(), 0L);
            }
            return;
        }
        Object id = normaliseId(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        DynamicObject ref;
        if (value instanceof DynamicObject) {
            ref = (DynamicObject) value;
        } else if (isEmptyId(id)) {
            ref = null;
            id = 0L;
        } else {
            Object held = obj.getStoredValue(getName());
            if (held instanceof DynamicObject && id.equals(normaliseId(((DynamicObject) held).getPkValue()))) {
                ref = (DynamicObject) held;
            } else {
                if (referenceLoader == null) {
                    kd.bos.orm.store.OrmEngine.get(); // its class init registers the loader
                }
                BiFunction<String, Object, DynamicObject> loader = referenceLoader;
                ref = loader.apply(baseEntityId, id);
            }
        }
        obj.putStoredValue(getName(), ref);
        if (obj.getDynamicObjectType() != null && obj.getDynamicObjectType().getProperty(getRefIdPropName()) != null) {
            obj.putStoredValue(getRefIdPropName(), isEmptyId(id) ? 0L : id);
        }
    }

    private static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        return id.toString().trim().isEmpty();
    }

    private static Object normaliseId(Object id) {
        if (id instanceof Number && !(id instanceof Long)) {
            return ((Number) id).longValue();
        }
        if (id instanceof String) {
            String s = ((String) id).trim();
            if (!s.isEmpty() && s.matches("-?\\d{1,18}")) {
                return Long.valueOf(s);
            }
            return s;
        }
        return id;
    }

    /** The companion "&lt;key&gt;_id" property: reads the id; setting it sets the base-data field. */
    static final class RefIdProp extends DynamicProperty {

        private final String ownerName;

        RefIdProp(String name, String ownerName) {
            super(name, Object.class, 0L);
            this.ownerName = ownerName;
            setDbIgnore(true);
        }

        @Override
        public void setValue(Object dataEntity, Object value) {
            DynamicObject obj = (DynamicObject) dataEntity;
            IDataEntityType type = obj.getDynamicObjectType();
            IDataEntityProperty owner = type == null ? null : type.getProperties().get(ownerName);
            if (owner instanceof BasedataProp) {
                owner.setValue(obj, value);
            } else {
                super.setValue(obj, value);
            }
        }
    }
}
