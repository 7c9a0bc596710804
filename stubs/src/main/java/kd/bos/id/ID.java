// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.id;

import kd.bos.orm.store.Ids;

/**
 * Id generator: the one counter of the process ({@link Ids}), shared by every table, {@code DB.genLongId},
 * {@code ORM.genLongId} and the ORM's new rows. Ids start high ({@link Ids#FIRST_ID}) so that they never meet the
 * small ids of hand-written seed data.
 */
public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return Ids.next();
    }

    /** {@code count} consecutive new ids. */
    public static long[] genLongIds(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count " + count);
        }
        return Ids.next(count);
    }
}
