// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Loads many rows by id: the ids are cut into batches loaded in parallel, unless an order is
 * asked for, in which case one ordered query is run.
 */
public final class SITMultithreadedQueryHelper {

    private static final int BATCH_SIZE = 1000;
    private static final SITMultithreadedQueryHelper INSTANCE = new SITMultithreadedQueryHelper();

    private final ThreadPool pool = ThreadPools.newFixedThreadPool("SITMultithreadedQueryHelper", 4);

    private SITMultithreadedQueryHelper() {
    }

    public static SITMultithreadedQueryHelper getInstance() {
        return INSTANCE;
    }

    /** The rows of the entity with these ids, with the selected properties. */
    public DynamicObject[] getData(String entityNumber, String selectProperties, List<Long> ids, String orderBy)
            throws InterruptedException {
        return getData(entityNumber, selectProperties, ids, null, orderBy);
    }

    /** The rows of the entity with these ids that also match the filter, with the selected properties. */
    public DynamicObject[] getData(String entityNumber, String selectProperties, List<Long> ids, QFilter filter,
            String orderBy) throws InterruptedException {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            return load(entityNumber, selectProperties, ids, filter, orderBy);
        }
        List<Future<DynamicObject[]>> futures = new ArrayList<>();
        for (int from = 0; from < ids.size(); from += BATCH_SIZE) {
            final List<Long> batch = new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + BATCH_SIZE)));
            futures.add(pool.submit(() -> load(entityNumber, selectProperties, batch, filter, null)));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Future<DynamicObject[]> future : futures) {
            try {
                for (DynamicObject row : future.get()) {
                    rows.add(row);
                }
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private static DynamicObject[] load(String entityNumber, String selectProperties, List<Long> ids, QFilter filter,
            String orderBy) {
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = filter == null ? new QFilter[]{idFilter} : new QFilter[]{idFilter, filter};
        if (orderBy == null) {
            return BusinessDataServiceHelper.load(entityNumber, selectProperties, filters);
        }
        return BusinessDataServiceHelper.load(entityNumber, selectProperties, filters, orderBy, 0, Integer.MAX_VALUE);
    }
}
