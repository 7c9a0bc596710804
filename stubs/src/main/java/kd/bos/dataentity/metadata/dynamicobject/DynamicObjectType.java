// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * A type of {@link DynamicObject}: a name, a display name, a table (alias), an ordered list of properties and
 * an optional primary-key property. Built by {@code new DynamicObjectType(name)} followed by
 * {@link #addProperty} calls (and {@link #setPrimaryKey}); the metadata loader of the data side does this from
 * the JSON metadata. Query results use plain instances of this class whose property names are the selected
 * (possibly dotted) field names.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private LocaleString displayName;
    private String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicProperty primaryKey;
    private DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of this name (no dotted paths), or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Marks a property of this type as the primary key (it is added first if missing). */
    public void setPrimaryKey(DynamicProperty primaryKey) {
        if (primaryKey != null && properties.get(primaryKey.getName()) != primaryKey) {
            addProperty(primaryKey);
        }
        this.primaryKey = primaryKey;
    }

    /**
     * Adds a property (replacing one of the same name) and returns it. Sets its parent and ordinal and lets it
     * register companions (a basedata property adds its "&lt;key&gt;_id" property).
     */
    public <T extends IDataEntityProperty> T addProperty(T property) {
        DynamicProperty p = (DynamicProperty) property;
        IDataEntityProperty old = properties.get(p.getName());
        if (old != null) {
            int i = properties.indexOf(old);
            properties.set(i, p);
            p.setOrdinal(i);
            if (old == primaryKey) {
                primaryKey = p;
            }
        } else {
            p.setOrdinal(properties.size());
            properties.add(p);
        }
        p.setParent(this);
        p.onAddedTo(this);
        return property;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /**
     * A copy that can be changed without touching this type: its own property list, each property copied
     * (entry properties copy their item types too).
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.primaryKey = null;
        for (IDataEntityProperty p : properties) {
            DynamicProperty c = (DynamicProperty) ((DynamicProperty) p).clone();
            c.setParent(copy);
            copy.properties.add(c);
            if (p == primaryKey) {
                copy.primaryKey = c;
            }
        }
        copy.afterClone(this);
        return copy;
    }

    /** Hook for subclasses to fix up copied state after {@link #clone()}. */
    protected void afterClone(DynamicObjectType original) {
    }

    @Override
    public String toString() {
        return name;
    }
}
