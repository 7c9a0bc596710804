// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Rows of an entity as plain maps. */
public final class GetEntityDataHelper {

    private GetEntityDataHelper() {
    }

    /**
     * The matching rows of the entity, ordered, each a map from the selected (dotted) field names
     * to their values.
     */
    public static List<Map<String, Object>> getEntityData(String entityNumber, String selectFields, QFilter filter,
            String orderBy) {
        List<Map<String, Object>> result = new ArrayList<>();
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("GetEntityDataHelper", entityNumber, selectFields,
                filters, orderBy)) {
            String[] fields = dataSet.getFieldNames();
            for (Row row : dataSet) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (String field : fields) {
                    map.put(field, row.get(field));
                }
                result.add(map);
            }
        }
        return result;
    }
}
