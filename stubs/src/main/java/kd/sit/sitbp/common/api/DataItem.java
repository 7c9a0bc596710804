// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The work of one data key of a multi-thread task: the ids to process, how many go in one batch,
 * a weight, and how many rows were handled so far.
 */
public class DataItem<T> {

    private final String key;
    private final int batchSize;
    private final List<Object> ids;
    private final int weight;
    private final AtomicLong handled = new AtomicLong();

    public DataItem(String key, int batchSize, List<?> ids, int weight) {
        if (batchSize <= 0) {
            throw new IllegalArgumentException("batch size must be positive: " + batchSize);
        }
        this.key = key;
        this.batchSize = batchSize;
        this.ids = ids == null ? new ArrayList<Object>() : new ArrayList<Object>(ids);
        this.weight = weight;
    }

    public String getKey() {
        return key;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public List<Object> getIds() {
        return Collections.unmodifiableList(ids);
    }

    public int getWeight() {
        return weight;
    }

    /** The ids cut into consecutive batches of at most the batch size. */
    public List<List<Object>> splitIds() {
        List<List<Object>> batches = new ArrayList<>();
        for (int from = 0; from < ids.size(); from += batchSize) {
            batches.add(new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + batchSize))));
        }
        return batches;
    }

    /** The number of rows of this key handled so far. */
    public long handleNum() {
        return handled.get();
    }

    /** Adds handled rows (the executor calls this). */
    public void addHandled(long rows) {
        handled.addAndGet(rows);
    }
}
