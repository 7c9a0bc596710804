// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper.qfilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rewrites list filters on the name of a referenced (history) basedata into filters on its id:
 * a filter "&lt;nameProp&gt; &lt;cp&gt; value" becomes "&lt;idProp&gt; in (ids of the rows of the
 * entity whose name &lt;cp&gt; value)", so every version with that name matches.
 */
public final class UpdateQFilterHelper {

    private UpdateQFilterHelper() {
    }

    public static void updateQFilter(List<QFilter> filters, String idProp, String nameProp, String entityNumber) {
        if (filters == null) {
            return;
        }
        for (int i = 0; i < filters.size(); i++) {
            QFilter filter = filters.get(i);
            if (filter != null && nameProp.equals(filter.getProperty()) && filter.getNests(false).isEmpty()) {
                List<Long> ids = new ArrayList<>();
                try (DataSet rows = QueryServiceHelper.queryDataSet("UpdateQFilterHelper", entityNumber, "id",
                        new QFilter[]{new QFilter("name", filter.getCP(), filter.getValue())}, null)) {
                    for (Row row : rows) {
                        ids.add(row.getLong("id"));
                    }
                }
                filters.set(i, new QFilter(idProp, "in", ids));
            }
        }
    }
}
