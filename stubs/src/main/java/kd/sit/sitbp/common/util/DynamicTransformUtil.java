// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** DynamicObjects as plain maps (for open services). */
public final class DynamicTransformUtil {

    private DynamicTransformUtil() {
    }

    /**
     * The object's values keyed by property name with '.' written as '_' ("employee.id" gives
     * "employee_id"). A referenced object gives its id, number and name under "&lt;key&gt;_id",
     * "&lt;key&gt;_number", "&lt;key&gt;_name" (those it has); an entry gives a list of maps of its rows.
     *
     * @param ignoreKeys property names left out (may be null)
     * @param needKeys   when not null, only these keys are kept
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject dy, Set<String> ignoreKeys, List<String> needKeys) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (dy == null) {
            return map;
        }
        for (IDataEntityProperty property : dy.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (ignoreKeys != null && ignoreKeys.contains(name)) {
                continue;
            }
            String key = name.replace('.', '_');
            Object value = dy.get(name);
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(dynamicObjectToMap(row, ignoreKeys, null));
                }
                put(map, needKeys, key, rows);
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                put(map, needKeys, key + "_id", ref.getPkValue());
                for (String sub : new String[]{"number", "name"}) {
                    if (ref.getDynamicObjectType().getProperty(sub) != null) {
                        put(map, needKeys, key + "_" + sub, ref.get(sub));
                    }
                }
            } else {
                put(map, needKeys, key, value);
            }
        }
        return map;
    }

    private static void put(Map<String, Object> map, List<String> needKeys, String key, Object value) {
        if (needKeys == null || needKeys.contains(key)) {
            map.put(key, value);
        }
    }
}
