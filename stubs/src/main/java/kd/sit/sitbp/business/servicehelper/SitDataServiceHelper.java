// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

/** Queries and value lookups shared by the salary/insurance apps. */
public final class SitDataServiceHelper {

    private SitDataServiceHelper() {
    }

    /** The entity's rows matching the filters, with the query's properties. */
    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters) {
        return BusinessDataServiceHelper.load(info.getEntityNumber(), info.getSelectProperties(), filters);
    }

    /** The entity's rows matching the filters, with the query's properties, ordered. */
    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(info.getEntityNumber(), info.getSelectProperties(), filters, orderBy,
                0, Integer.MAX_VALUE);
    }

    /** The number of the entity's rows matching the filters (counted over the given fields). */
    public static int count(String entityNumber, List<QFilter> filters, String[] fields) {
        String select = fields == null || fields.length == 0 ? "id" : String.join(",", fields);
        QFilter[] array = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("SitDataServiceHelper.count", entityNumber, select,
                array, null)) {
            return dataSet.count();
        }
    }

    /**
     * The properties among the given ones whose values are masked (desensitized) on export, by
     * name. The stand-in has no privacy settings, so no property is masked: the map is empty.
     */
    public static Map<String, IDataEntityProperty> generateDesensitizeMap(MainEntityType entityType,
            Collection<String> properties) {
        return new HashMap<>();
    }

    /**
     * For each given property that is a combo or a boolean field of the entity: its stored values
     * mapped to their captions (a boolean: "true" / "false" to 是 / 否). Other properties are left
     * out.
     *
     * @param withBoolean whether boolean fields are resolved too
     */
    public static Map<String, Map<String, String>> resolveCombAndBooleanValues(String entityNumber,
            List<String> properties, boolean withBoolean) {
        Map<String, Map<String, String>> result = new HashMap<>();
        if (properties == null || properties.isEmpty()) {
            return result;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (String name : properties) {
            IDataEntityProperty property = type.getProperty(name);
            if (property instanceof ComboProp) {
                Map<String, String> values = new LinkedHashMap<>();
                for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                    values.put(item.getValue(), item.getName() == null ? null : item.getName().getLocaleValue());
                }
                result.put(name, values);
            } else if (withBoolean && property instanceof BooleanProp) {
                Map<String, String> values = new LinkedHashMap<>();
                values.put(Boolean.TRUE.toString(), SInsuranceInfoEnum.COMMON_YES.getErrInfo());
                values.put(Boolean.FALSE.toString(), SInsuranceInfoEnum.COMMON_NO.getErrInfo());
                result.put(name, values);
            }
        }
        return result;
    }
}
