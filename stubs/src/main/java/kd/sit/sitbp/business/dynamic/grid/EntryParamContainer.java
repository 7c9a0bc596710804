// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.dynamic.grid;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * The description of one column of a grid built at run time: key, caption, width, the states
 * it is locked in ("new,edit,view,..."), the states it is visible in ("" = hidden), the entity
 * metadata it belongs to and its features. Each kind makes its entity property.
 */
public abstract class EntryParamContainer {

    private String key;
    private String name;
    private String width;
    private String lock;
    private String visible;
    private EntityMetadata entityMetadata;
    private Features features;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The states the column is visible in; "" hides it, null keeps the default (visible). */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    /** The entity property holding the column's values. */
    public abstract DynamicProperty createProp();

    protected <P extends DynamicProperty> P named(P prop) {
        prop.setName(key);
        prop.setDisplayName(new LocaleString(name == null ? key : name));
        return prop;
    }
}
