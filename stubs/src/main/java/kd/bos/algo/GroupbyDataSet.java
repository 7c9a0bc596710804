// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of a {@link DataSet} grouped by some columns. Aggregates are added by {@link #sum}, {@link #count},
 * {@link #max}, {@link #min}; {@link #finish()} gives one row per group (in order of first appearance) with the
 * group columns followed by the aggregates.
 */
public class GroupbyDataSet {

    private enum Kind { SUM, COUNT, MAX, MIN }

    private static final class Agg {
        final Kind kind;
        final int source;
        final String alias;

        Agg(Kind kind, int source, String alias) {
            this.kind = kind;
            this.source = source;
            this.alias = alias;
        }
    }

    private final DataSet source;
    private final String[] groupFields;
    private final int[] groupIndex;
    private final List<Agg> aggs = new ArrayList<Agg>();

    GroupbyDataSet(DataSet source, String[] groupFields, int[] groupIndex) {
        this.source = source;
        this.groupFields = groupFields.clone();
        this.groupIndex = groupIndex;
    }

    /** Sum of a column per group, named {@code alias}; null when every value of the group is null. */
    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new Agg(Kind.SUM, source.indexOf(field), alias));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    /** Number of rows per group, named {@code alias}. */
    public GroupbyDataSet count(String alias) {
        aggs.add(new Agg(Kind.COUNT, -1, alias));
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet max(String field, String alias) {
        aggs.add(new Agg(Kind.MAX, source.indexOf(field), alias));
        return this;
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        aggs.add(new Agg(Kind.MIN, source.indexOf(field), alias));
        return this;
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public DataSet finish() {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<List<Object>, List<Row>>();
        for (Row r : source.remaining()) {
            List<Object> key = new ArrayList<Object>(groupIndex.length);
            for (int i : groupIndex) {
                key.add(r.get(i));
            }
            List<Row> g = groups.get(key);
            if (g == null) {
                g = new ArrayList<Row>();
                groups.put(key, g);
            }
            g.add(r);
        }
        String[] names = Arrays.copyOf(groupFields, groupFields.length + aggs.size());
        for (int i = 0; i < aggs.size(); i++) {
            names[groupFields.length + i] = aggs.get(i).alias;
        }
        List<Object[]> out = new ArrayList<Object[]>(groups.size());
        for (Map.Entry<List<Object>, List<Row>> e : groups.entrySet()) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < groupFields.length; i++) {
                values[i] = e.getKey().get(i);
            }
            for (int i = 0; i < aggs.size(); i++) {
                values[groupFields.length + i] = aggregate(aggs.get(i), e.getValue());
            }
            out.add(values);
        }
        return new DataSet(names, out);
    }

    private static Object aggregate(Agg agg, List<Row> rows) {
        if (agg.kind == Kind.COUNT) {
            return rows.size();
        }
        Object result = null;
        boolean integral = true;
        BigDecimal sum = null;
        for (Row r : rows) {
            Object v = r.get(agg.source);
            if (v == null) {
                continue;
            }
            switch (agg.kind) {
                case SUM:
                    BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
                    if (!(v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)) {
                        integral = false;
                    }
                    sum = sum == null ? d : sum.add(d);
                    break;
                case MAX:
                    if (result == null || DataSet.compareValues(v, result) > 0) {
                        result = v;
                    }
                    break;
                case MIN:
                    if (result == null || DataSet.compareValues(v, result) < 0) {
                        result = v;
                    }
                    break;
                default:
                    break;
            }
        }
        if (agg.kind == Kind.SUM) {
            return sum == null ? null : integral ? (Object) Long.valueOf(sum.longValueExact()) : sum;
        }
        return result;
    }
}
