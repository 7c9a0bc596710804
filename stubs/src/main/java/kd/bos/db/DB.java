// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.db;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;
import kd.bos.orm.store.Database;

/** Raw database access (the stand-in's one H2 database, whatever the route) and id generation. */
public final class DB {

    private DB() {
    }

    /** A new id; the table name does not matter (one counter, see {@link ID}). */
    public static long genLongId(String tableName) {
        return ID.genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /** Runs a query and returns its rows as a {@link DataSet} (column names lower case). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Database.get().query(sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < row.length; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime()) : v;
                }
                rows.add(row);
            }
            return new DataSet(names, rows);
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.get().execute(sql, params);
        return true;
    }

    /** Runs one statement once per parameter row; returns the update count of each. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return Database.get().executeBatch(sql, paramsList);
    }
}
