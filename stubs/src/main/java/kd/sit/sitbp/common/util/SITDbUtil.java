// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.store.Database;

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
        // This stub ignores route and queries its one database, whereas the platform queries on
        // the route.
        return Database.get().query(sql, params, rs -> {
            try {
                return handler.handle(rs);
            } catch (SQLException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    /** Runs the statement. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return DB.execute(route, sql, params);
    }
}
