// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.store.OrmEngine;

/** Stores entities (insert or update, with their entries), without running operations. */
public final class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    /** Saves the entities (giving new ones their primary key) and returns them. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        OrmEngine.get().save(objs);
        return dataEntities;
    }
}
