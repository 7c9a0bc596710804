// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of a {@link DataSet} grouped by some columns. Sums are added by {@link #sum}; {@link #finish()} gives one
 * row per group (in order of first appearance) with the group columns followed by the sums.
 */
public class GroupbyDataSet {

    private static final class Agg {
        final int source;
        final String alias;

        Agg(int source, String alias) {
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
        aggs.add(new Agg(source.indexOf(field), alias));
        return this;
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
        boolean integral = true;
        BigDecimal sum = null;
        for (Row r : rows) {
            Object v = r.get(agg.source);
            if (v == null) {
                continue;
            }
            BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
            if (!(v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)) {
                integral = false;
            }
            sum = sum == null ? d : sum.add(d);
        }
        return sum == null ? null : integral ? (Object) Long.valueOf(sum.longValueExact()) : sum;
    }
}
