// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Cond;
import kd.bos.orm.store.OrmEngine;

/**
 * Loads full data entities (with their entries and referenced base data) of an entity. The stand-in loads every
 * field, whatever the select list names (a superset of what the platform gives).
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The entities matching the filters, with the selected fields. */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return OrmEngine.get().load(entityNumber, Cond.from(filters), null, 0, 0);
    }

    /** One page (0-based index) of the matching entities, ordered. */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters,
            String orderBy, int pageIndex, int pageSize) {
        long start = Math.min((long) pageIndex * pageSize, Integer.MAX_VALUE);
        return OrmEngine.get().load(entityNumber, Cond.from(filters), orderBy, (int) start, pageSize);
    }

    /** The entities of these pks, with all fields of the type. */
    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        return OrmEngine.get().loadById(type.getName(), Arrays.asList(pkIds));
    }
}
