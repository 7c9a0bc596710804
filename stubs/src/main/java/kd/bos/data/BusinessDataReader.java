// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.OrmEngine;

/** Loads stored entities by primary key. */
public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** The stored entity of this type with this primary key, with all its fields and entries (null if none). */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return OrmEngine.get().loadOne(type.getName(), pk);
    }
}
