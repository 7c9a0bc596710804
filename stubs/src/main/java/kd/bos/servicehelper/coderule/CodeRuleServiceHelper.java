// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Code rules: the "number" of new entities. The stand-in's rule is a running number per entity, six digits
 * with leading zeros ("000001", "000002", ...); numbers given back are handed out again first, smallest
 * first.
 */
public class CodeRuleServiceHelper {

    private static final String NUMBER = "number";
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<String, AtomicLong>();
    private static final Map<String, TreeSet<String>> RECYCLED = new ConcurrentHashMap<String, TreeSet<String>>();

    private CodeRuleServiceHelper() {
    }

    /** Gives every entity whose number is empty the next number of the entity's rule. */
    public static void injectNumbers(String entityNumber, List<DynamicObject> dataEntities) {
        if (dataEntities == null) {
            return;
        }
        for (DynamicObject d : dataEntities) {
            String current = d.getString(NUMBER);
            if (current == null || current.trim().isEmpty()) {
                d.set(NUMBER, nextNumber(entityNumber));
            }
        }
    }

    /** Gives back numbers handed out for these entities (e.g. when their save failed) so they are used again. */
    public static void recycleBatchNumber(String entityNumber, DynamicObject[] dataEntities, String orgId,
            String[] numbers) {
        if (numbers == null) {
            return;
        }
        TreeSet<String> pool = pool(entityNumber);
        synchronized (pool) {
            for (String n : numbers) {
                if (n != null && !n.trim().isEmpty()) {
                    pool.add(n);
                }
            }
        }
    }

    private static String nextNumber(String entityNumber) {
        TreeSet<String> pool = pool(entityNumber);
        synchronized (pool) {
            if (!pool.isEmpty()) {
                return pool.pollFirst();
            }
        }
        AtomicLong counter = COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicLong());
        return String.format("%06d", counter.incrementAndGet());
    }

    private static TreeSet<String> pool(String entityNumber) {
        return RECYCLED.computeIfAbsent(entityNumber, k -> new TreeSet<String>());
    }
}
