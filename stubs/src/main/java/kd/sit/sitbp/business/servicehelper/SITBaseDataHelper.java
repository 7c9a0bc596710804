// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Filling basedata fields of DynamicObjects. */
public final class SITBaseDataHelper {

    private SITBaseDataHelper() {
    }

    /**
     * Sets a multi-basedata field to the given ids: its rows are replaced by one row per id, the
     * row's "fbasedataid" referencing it (null ids are skipped).
     */
    public static void setMulBaseDataFieldValue(DynamicObject dataEntity, String fieldKey, List<Long> ids) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(fieldKey);
        rows.clear();
        if (ids == null) {
            return;
        }
        for (Long id : ids) {
            if (id != null) {
                rows.addNew().set("fbasedataid", id);
            }
        }
    }

    /**
     * Copies the values of the source's properties into the target's properties of the same name
     * (or of the mapped name). Entry rows are not copied.
     *
     * @param ignoreProperties source property names not copied (may be null)
     * @param propertyMap      source property name to target property name, for names that differ (may be null)
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreProperties,
            Map<String, String> propertyMap) {
        if (source == null || target == null) {
            return;
        }
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (ignoreProperties != null && ignoreProperties.contains(name)) {
                continue;
            }
            String targetName = propertyMap != null && propertyMap.containsKey(name) ? propertyMap.get(name) : name;
            if (target.getDynamicObjectType().getProperty(targetName) == null) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            target.set(targetName, value);
        }
    }
}
