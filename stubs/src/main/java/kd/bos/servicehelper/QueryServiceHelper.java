// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Cond;
import kd.bos.orm.store.OrmEngine;

/** Flat queries over an entity: rows keyed by the selected (dotted) field names. */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters,
            String orderBy) {
        List<Map<String, Object>> rows = OrmEngine.get().query(entityNumber, selectFields, Cond.from(filters), orderBy, 0, 0);
        List<String> names = new ArrayList<String>();
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (!s.isEmpty()) {
                String[] parts = s.split("(?i)\\s+as\\s+");
                names.add(parts.length > 1 ? parts[1].trim() : s);
            }
        }
        List<Object[]> data = new ArrayList<Object[]>();
        for (Map<String, Object> r : rows) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = r.get(names.get(i));
            }
            data.add(row);
        }
        return new DataSet(names.toArray(new String[0]), data);
    }
}
