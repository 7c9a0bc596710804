// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the rows of a list page and its footer sums with the list's query ({@link QueryBuilder}: entity, select
 * fields, filters, order) through QueryServiceHelper. A plug-in may replace it with a subclass
 * (BeforeCreateListDataProviderArgs) that post-processes the rows. The rows are flat objects whose properties are
 * the select names ("id", "number", "employee.name", ...).
 */
public class ListDataProvider {

    private QueryBuilder queryBuilder = new QueryBuilder();

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** The filters of the list query. */
    public List<QFilter> getQFilters() {
        QFilter[] filters = queryBuilder.getFilters();
        return new ArrayList<QFilter>(filters == null ? new ArrayList<QFilter>() : Arrays.asList(filters));
    }

    private String[] selectNames() {
        String select = queryBuilder.getSelectFields() == null ? "id" : queryBuilder.getSelectFields();
        List<String> names = new ArrayList<String>();
        for (String part : select.split(",")) {
            String name = part.trim();
            int as = name.toLowerCase().lastIndexOf(" as ");
            if (as > 0) {
                name = name.substring(as + 4).trim();
            }
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    private DynamicObjectCollection queryAll() {
        String[] names = selectNames();
        DynamicObjectType type = new DynamicObjectType(queryBuilder.getEntityName());
        for (String name : names) {
            DynamicProperty property = new DynamicProperty(name, Object.class, null);
            type.addProperty(property);
            if ("id".equals(name)) {
                // a list row's primary key is the record's id
                type.setPrimaryKey(property);
            }
        }
        // list rows carry their row number (from 1)
        boolean seq = !Arrays.asList(names).contains("fseq");
        if (seq) {
            type.addProperty(new DynamicProperty("fseq", Integer.class, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        try (DataSet data = QueryServiceHelper.queryDataSet("list." + queryBuilder.getEntityName(),
                queryBuilder.getEntityName(), queryBuilder.getSelectFields(), queryBuilder.getFilters(),
                queryBuilder.getOrderBy())) {
            for (Row r : data) {
                DynamicObject row = new DynamicObject(type);
                for (String name : names) {
                    row.set(name, r.get(name));
                }
                if (seq) {
                    row.set("fseq", rows.size() + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Rows start .. start+limit-1 of the list query. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = queryAll();
        if (start <= 0 && (limit <= 0 || limit >= all.size())) {
            return all;
        }
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(start, 0); i < all.size() && (limit <= 0 || i < start + limit); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /** Footer sums of the summed fields over all rows of the query. */
    public List<SummaryResult> getSummaryResults() {
        List<SummaryResult> results = new ArrayList<SummaryResult>();
        List<ListField> sumFields = queryBuilder.getSumFields();
        if (sumFields == null || sumFields.isEmpty()) {
            return results;
        }
        DynamicObjectCollection all = queryAll();
        for (ListField field : sumFields) {
            // the field's column key (its field name when no key is set); a column the query does not read
            // (a plug-in's dynamic column) has no sum here
            String key = field.getListFieldKey() != null ? field.getListFieldKey()
                    : field.getKey() != null ? field.getKey() : field.getFieldName();
            if (all.getDynamicObjectType().getProperty(key) == null) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : all) {
                Object v = row.get(key);
                if (v instanceof Number) {
                    sum = sum.add(new BigDecimal(v.toString()));
                }
            }
            results.add(new SummaryResult(key, sum, 1));
        }
        return results;
    }

    /** Number of rows of the list query. */
    public int getRealCount() {
        return queryAll().size();
    }
}
