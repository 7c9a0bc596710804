// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An in-memory data entity: its {@link DynamicObjectType} and a value per property, kept in a map keyed by the
 * property name. Reading/writing goes through the property ({@link DynamicProperty#getValue}/{@code setValue}),
 * which supplies defaults (entry properties create their {@link DynamicObjectCollection} on first read) and
 * normalises values (a basedata property turns an id into the referenced object).
 * <p>
 * Names: a name that is a property of the type is used as is (query results have properties named
 * "employee.id"); otherwise a dotted name "a.b.c" reads property "a" and continues on the object it holds
 * ("employee.id" = id of the referenced employee; null if "a" holds null). A name that is neither throws
 * IllegalArgumentException, as reading an unknown field is a programming error.
 */
public class DynamicObject extends DataEntityBase implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Value of the primary-key property (null when the type has none). */
    @Override
    public Object getPkValue() {
        DynamicProperty pk = type == null ? null : type.getPrimaryKey();
        return pk == null ? null : pk.getValue(this);
    }

    public void setPkValue(Object pk) {
        DynamicProperty p = type == null ? null : type.getPrimaryKey();
        if (p == null) {
            throw new IllegalStateException("type " + type + " has no primary key");
        }
        p.setValue(this, pk);
    }

    /** The object owning this one (the entity of an entry row), or null. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** True when the type has a property of this (exact) name. */
    public boolean containsProperty(String name) {
        return type != null && type.getProperty(name) != null;
    }

    // ---- get / set ----

    public Object get(String name) {
        Target t = resolve(name);
        return t == null ? null : t.prop.getValue(t.owner);
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    /** Sets a property; a dotted name sets the property on the object reached by the path before it. */
    public void set(String name, Object value) {
        Target t = resolve(name);
        if (t == null) {
            throw new IllegalArgumentException("cannot set " + name + " on " + type + ": the path reaches null");
        }
        t.prop.setValue(t.owner, value);
    }

    // ---- typed getters ----

    public String getString(String name) {
        return toStr(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name), name);
    }

    public int getInt(String name) {
        return (int) toLong(get(name), name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** All languages of a (multi-language) text property; a plain text value is wrapped as the current one. */
    public LocaleString getLocaleString(String name) {
        Target t = resolve(name);
        if (t == null) {
            return null;
        }
        Object raw = t.owner.containsStoredValue(t.prop.getName())
                ? t.owner.getStoredValue(t.prop.getName()) : t.prop.getValue(t.owner);
        if (raw == null || raw instanceof LocaleString) {
            return (LocaleString) raw;
        }
        return new LocaleString(raw.toString());
    }

    // ---- storage used by the property classes (stand-in internals) ----

    /** Whether a value was stored for this property name (see DynamicProperty#getValue). */
    public boolean containsStoredValue(String propertyName) {
        return values.containsKey(propertyName);
    }

    /** The raw stored value of a property (no default, no conversion). */
    public Object getStoredValue(String propertyName) {
        return values.get(propertyName);
    }

    /** Stores a raw value (no conversion); the property classes call this. */
    public void putStoredValue(String propertyName, Object value) {
        values.put(propertyName, value);
    }

    // ---- helpers ----

    /** Completes a reference the data side loaded with its id only, when a dotted path passes through it. */
    private static java.util.function.UnaryOperator<DynamicObject> referenceCompleter;

    public static void setReferenceCompleter(java.util.function.UnaryOperator<DynamicObject> completer) {
        referenceCompleter = completer;
    }

    private static final class Target {
        final DynamicObject owner;
        final DynamicProperty prop;

        Target(DynamicObject owner, DynamicProperty prop) {
            this.owner = owner;
            this.prop = prop;
        }
    }

    /** Finds the object and property a (dotted) name designates; null when the path passes through null. */
    private Target resolve(String name) {
        if (type == null) {
            throw new IllegalStateException("DynamicObject without a type");
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null && name != null) {
            for (IDataEntityProperty q : type.getProperties()) { // the platform's keys ignore case ("empNumber")
                if (q.getName().equalsIgnoreCase(name) && q instanceof DynamicProperty) {
                    p = (DynamicProperty) q;
                    break;
                }
            }
        }
        if (p != null) {
            return new Target(this, p);
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                DynamicObject next = referenceCompleter == null ? (DynamicObject) head
                        : referenceCompleter.apply((DynamicObject) head);
                return next.resolve(name.substring(dot + 1));
            }
            throw new IllegalArgumentException("property " + name.substring(0, dot) + " of " + type.getName()
                    + " holds " + head.getClass().getSimpleName() + ", cannot follow " + name);
        }
        throw new IllegalArgumentException("type " + type.getName() + " has no property " + name);
    }

    static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    static long toLong(Object v, String name) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.isEmpty() ? 0L : Long.parseLong(s);
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        throw new ClassCastException(name + " holds " + v.getClass().getName() + ", not a number");
    }

    static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new ClassCastException(v.getClass().getName() + " is not a date");
    }

    @Override
    public String toString() {
        return (type == null ? "?" : type.getName()) + "[" + getPkValue() + "]";
    }

    // ---- Java serialization (the module caches objects with SerializationUtils.serializeToBase64) ----

    /** Written as the entity number and the values; read back on the entity's metadata type. */
    private Object writeReplace() throws java.io.ObjectStreamException {
        if (type == null || kd.bos.orm.store.MetadataRegistry.get().find(type.getName()) == null) {
            throw new java.io.NotSerializableException("DynamicObject of a type without metadata: " + type);
        }
        return new Serial(this, type.getName());
    }

    /** The serial form: entity number (null for an entry row), values; collections as lists of row forms. */
    private static final class Serial implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final String entity;
        private final Map<String, Object> values = new HashMap<String, Object>();

        Serial(DynamicObject o, String entity) {
            this.entity = entity;
            for (Map.Entry<String, Object> e : o.values.entrySet()) {
                Object v = e.getValue();
                if (v instanceof DynamicObjectCollection) {
                    java.util.ArrayList<Serial> rows = new java.util.ArrayList<Serial>();
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        rows.add(new Serial(row, null));
                    }
                    v = rows;
                }
                values.put(e.getKey(), v);
            }
        }

        private Object readResolve() throws java.io.ObjectStreamException {
            if (entity == null) {
                return this;
            }
            DynamicObject o = new DynamicObject(kd.bos.orm.store.MetadataRegistry.get().getType(entity));
            fill(o);
            return o;
        }

        private void fill(DynamicObject o) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (o.type.getProperty(e.getKey()) == null) {
                    continue;
                }
                if (e.getValue() instanceof java.util.List && !(e.getValue() instanceof DynamicObjectCollection)) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) o.get(e.getKey());
                    for (Object row : (java.util.List<?>) e.getValue()) {
                        ((Serial) row).fill(rows.addNew());
                    }
                } else {
                    o.values.put(e.getKey(), e.getValue());
                }
            }
        }
    }
}
