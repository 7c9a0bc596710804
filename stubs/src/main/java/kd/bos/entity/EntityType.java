// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

/** An entity type (main entity or entry) built from metadata: a DynamicObjectType whose fields are FieldProps. */
public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /**
     * The field properties of this entity (not its entries), by key, in declaration order; the primary key and an
     * entry's row number ("seq") are system properties, not fields.
     */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<String, IDataEntityProperty>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof FieldProp && p != getPrimaryKey() && !(this instanceof EntryType && "seq".equals(p.getName()))) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
