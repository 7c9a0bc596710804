// Stand-in internal helper (not a platform class): the id counter of the stand-in's database.
package kd.bos.orm.store;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The one id counter of the process: new rows of the ORM, {@code DB.genLongId}, {@code ID.genLongId}.
 * Ids start high so that they never meet the small ids of hand-written seed data.
 */
public final class Ids {

    public static final long FIRST_ID = 1_000_000_000_000_000L;

    private static final AtomicLong NEXT = new AtomicLong(FIRST_ID);

    private Ids() {
    }

    public static long next() {
        return NEXT.getAndIncrement();
    }

    /** {@code count} consecutive new ids. */
    public static long[] next(int count) {
        long first = NEXT.getAndAdd(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }
}
