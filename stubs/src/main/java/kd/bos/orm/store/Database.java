// Stand-in internal helper (not a platform class): the one H2 in-memory database of the process.
package kd.bos.orm.store;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The one database of the process: an H2 in-memory database in SQL Server mode (the platform's SQL dialect is
 * closest to it), one connection. Tables come from the metadata ({@link #ensureTables}): entity table t_x
 * (fid, f&lt;key&gt;, basedata f&lt;key&gt;id), entry tables (fentryid, fid, fseq), sub-entry tables (fdetailid,
 * fentryid, fseq), multi-basedata link tables t_x_&lt;key&gt; (fpkid, fid, fbasedataid). The raw SQL API takes the
 * platform's SQL words and turns the few H2 lacks into H2 ({@link #translate}); column names come back lower case.
 */
public final class Database {

    /** Reads a result set (for callers that walk the rows themselves). */
    public interface ResultHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }

    public static final String URL = "jdbc:h2:mem:hcsi;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    private static Database instance;

    private final Connection conn;
    private final Set<String> knownEntities = new HashSet<String>();

    private Database() {
        try {
            conn = DriverManager.getConnection(URL, "sa", "");
            conn.setAutoCommit(true);
            try (Statement st = conn.createStatement()) {
                // the platform's index catalogue, as the module's index tasks read it
                st.execute("CREATE VIEW IF NOT EXISTS KSQL_INDEXES AS SELECT INDEX_NAME AS KSQL_INDNAME,"
                        + " TABLE_NAME AS KSQL_TABNAME FROM INFORMATION_SCHEMA.INDEXES");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open " + URL + ": " + e.getMessage(), e);
        }
    }

    /** The database, opened (with a table for every metadata file on the classpath) on first use. */
    public static synchronized Database get() {
        if (instance == null) {
            instance = new Database();
            for (EntityMeta m : MetadataRegistry.get().listAll()) {
                instance.ensureTables(m);
            }
        }
        return instance;
    }

    /** The connection (transactions: setAutoCommit / commit / rollback). */
    public Connection connection() {
        return conn;
    }

    /** Creates (or widens) the tables of an entity; later calls for the same entity do nothing. */
    public synchronized void ensureTables(EntityMeta m) {
        if (!knownEntities.add(m.number)) {
            return;
        }
        boolean form = "dynamic".equals(m.type) || "report".equals(m.type);
        if (form && m.fields.isEmpty() && m.entries.isEmpty()) {
            return; // a form without data of its own
        }
        for (MetaNode n : m.allNodes()) {
            createTable(n);
        }
    }

    private void createTable(MetaNode n) {
        List<String> cols = new ArrayList<String>();
        if (n.parent != null) {
            cols.add(n.parentColumn() + " BIGINT");
            cols.add("fseq INT");
        }
        for (MetaNode.Field f : n.fields.values()) {
            if (f.isMulBasedata()) {
                execute("CREATE TABLE IF NOT EXISTS " + n.linkTable(f)
                        + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT)");
            } else {
                cols.add(f.column() + " " + sqlType(f.type));
            }
        }
        execute("CREATE TABLE IF NOT EXISTS " + n.table + " (" + n.pkColumn() + " BIGINT PRIMARY KEY)");
        for (String c : cols) {
            // entities may share a table: each adds the columns it needs
            execute("ALTER TABLE " + n.table + " ADD COLUMN IF NOT EXISTS " + c);
        }
        if (n.parent != null) {
            execute("CREATE INDEX IF NOT EXISTS " + n.table + "_p ON " + n.table + " (" + n.parentColumn() + ")");
        }
    }

    static String sqlType(String fieldType) {
        switch (fieldType) {
            case "long":
            case "basedata":
                return "BIGINT DEFAULT 0";
            case "integer":
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
            case "amount":
                return "DECIMAL(38,10) DEFAULT 0";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN DEFAULT FALSE";
            default:
                return "VARCHAR";
        }
    }

    // ---- raw SQL ----

    /** Runs a query; each row maps the lower-case column label to its value (timestamps as java.util.Date). */
    public List<Map<String, Object>> query(String sql, Object... params) {
        return query(sql, params, new ResultHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
                return rows(rs);
            }
        });
    }

    /** Runs a query and hands its result set to {@code handler}. */
    public synchronized <T> T query(String sql, Object[] params, ResultHandler<T> handler) {
        String h2 = translate(sql);
        try (PreparedStatement ps = conn.prepareStatement(h2)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + h2 + " -- " + e.getMessage(), e);
        }
    }

    /** Runs a statement (platform words allowed, see {@link #translate}); returns the update count. */
    public synchronized int execute(String sql, Object... params) {
        String s = sql.trim();
        Matcher m = IF_EXISTS.matcher(s);
        if (m.matches()) {
            boolean found = !query(m.group(2)).isEmpty();
            return found == (m.group(1) == null) ? execute(m.group(3)) : 0;
        }
        String h2 = translate(s);
        try (PreparedStatement ps = conn.prepareStatement(h2)) {
            bind(ps, params);
            ps.execute();
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + h2 + " -- " + e.getMessage(), e);
        }
    }

    /** Runs one statement once per parameter row; returns the update counts. */
    public synchronized int[] executeBatch(String sql, List<Object[]> paramRows) {
        if (paramRows == null || paramRows.isEmpty()) {
            return new int[0];
        }
        String h2 = translate(sql);
        try (PreparedStatement ps = conn.prepareStatement(h2)) {
            for (Object[] row : paramRows) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + h2 + " -- " + e.getMessage(), e);
        }
    }

    private static final Pattern IF_EXISTS = Pattern.compile(
            "(?is)IF\\s+(NOT\\s+)?EXISTS\\s*\\((.*)\\)\\s*((?:CREATE|DROP|ALTER|INSERT|UPDATE|DELETE|EXEC)\\b.*)");
    private static final Pattern DROP_IDX = Pattern.compile(
            "(?is)\\s*EXEC\\s+p_DropIdx\\s+'([^']+)'\\s*,\\s*'([^']+)'\\s*;?\\s*");

    /**
     * The platform's SQL words in H2: {@code EXEC p_DropIdx 'idx', 'table'} drops the index; the catalogue
     * KSQL_INDEXES is a view (created at start). {@code IF [NOT] EXISTS (query) statement} is run by
     * {@link #execute} as two steps. Everything else is passed unchanged.
     */
    public static String translate(String sql) {
        Matcher m = DROP_IDX.matcher(sql);
        if (m.matches()) {
            return "DROP INDEX IF EXISTS " + m.group(1);
        }
        return sql;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
    }

    /** A Java value as the JDBC driver takes it. */
    static Object toJdbc(Object v) {
        if (v instanceof Timestamp) {
            return v;
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** A JDBC value as the stand-in's objects hold it. */
    static Object fromJdbc(Object v) {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
        }
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 0; i < n; i++) {
                row.put(names[i], fromJdbc(rs.getObject(i + 1)));
            }
            out.add(row);
        }
        return out;
    }

    /** "?, ?, ?" for an IN list of {@code n} values. */
    static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }
}
