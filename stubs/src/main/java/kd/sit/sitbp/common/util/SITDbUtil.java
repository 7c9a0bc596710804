// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Raw SQL on a route (the stand-in's one database). */
public final class SITDbUtil {

    private SITDbUtil() {
    }

    /** Reads a JDBC result set. */
    @FunctionalInterface
    public interface ResultSetHandler<T> {
        T handle(ResultSet resultSet) throws Exception;
    }

    /** Runs the query and gives what the handler makes of its result set. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("stand-in: issue 4 (data side)");
    }

    /** Runs the statement. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return DB.execute(route, sql, params);
    }
}
