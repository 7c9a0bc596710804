// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Copying and reading DynamicObjects of the HR base. */
public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /**
     * Copies every property value of {@code source} that {@code target}'s type also has (by name),
     * the primary key included. Entry collections are copied row by row into new rows of the
     * target's entry (a deep copy: the two objects share no rows); referenced basedata objects
     * and plain values are shared as they are. Null source or target: nothing happens.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        if (source == null || target == null) {
            return;
        }
        DynamicObjectType sourceType = source.getDynamicObjectType();
        DynamicObjectType targetType = target.getDynamicObjectType();
        for (IDataEntityProperty property : sourceType.getProperties()) {
            String name = property.getName();
            if (targetType.getProperty(name) == null) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = targetRows.addNew();
                    copy(row, newRow);
                }
            } else {
                target.set(name, value);
            }
        }
    }

    /**
     * The object's property values by property name (basedata as the referenced record's id, entries
     * as lists of such maps); null gives an empty map.
     */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject dynamicObject) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (dynamicObject == null) {
            return map;
        }
        for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
            map.put(property.getName(), plain(dynamicObject.get(property.getName())));
        }
        return map;
    }

    /** A referenced record becomes its id, entry rows become maps: the map holds plain values only. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof java.util.Collection) {
            java.util.List<Object> rows = new java.util.ArrayList<>();
            for (Object row : (java.util.Collection<?>) value) {
                rows.add(row instanceof DynamicObject ? convertDynamicObjectToMap((DynamicObject) row) : row);
            }
            return rows;
        }
        return value;
    }
}
