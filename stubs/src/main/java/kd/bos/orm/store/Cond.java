// Stand-in internal helper (not a platform class): a filter of the stand-in's ORM, evaluated in Java on rows.
package kd.bos.orm.store;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;

/**
 * A filter evaluated in Java: leaves (property path, compare op, value) joined by and / or / not. The values a
 * path reaches come from a {@link Resolver} (the ORM engine: dotted paths follow references, entries give
 * several values and any of them may match). Ops: = != &lt;&gt; &gt; &gt;= &lt; &lt;= in, not in, like, not like,
 * is null, is not null, ftlike / match (case-insensitive contains). Stored empties (0, "", false) equal null.
 */
public final class Cond {

    /** The values a property path reaches (never empty: a path reaching nothing gives one null). */
    public interface Resolver {
        List<Object> values(String path);
    }

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final String path;
    private final String op;
    private final Object value;
    private final List<Cond> parts;
    private final String join; // "and", "or", "not" for a group; null for a leaf

    private Cond(String path, String op, Object value, List<Cond> parts, String join) {
        this.path = path;
        this.op = op;
        this.value = value;
        this.parts = parts;
        this.join = join;
    }

    public static Cond leaf(String path, String op, Object value) {
        String o = op == null ? "=" : op.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        return new Cond(path == null ? null : path.trim(), o, value, null, null);
    }

    public static Cond and(Cond... conds) {
        return group("and", Arrays.asList(conds));
    }

    public static Cond or(Cond... conds) {
        return group("or", Arrays.asList(conds));
    }

    /** Joins the non-null conditions; null when there are none. */
    public static Cond group(String join, List<Cond> conds) {
        List<Cond> list = new ArrayList<Cond>();
        for (Cond c : conds) {
            if (c != null) {
                list.add(c);
            }
        }
        return list.isEmpty() ? null : list.size() == 1 ? list.get(0) : new Cond(null, null, null, list, join);
    }

    /** A QFilter chain: the filter itself, then each chained filter folded in order with its and/or. */
    public static Cond from(QFilter f) {
        if (f == null) {
            return null;
        }
        Cond c = f.getProperty() == null ? null : leaf(f.getProperty(), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests(false)) {
            Cond next = from(n.getFilter());
            c = c == null ? next : QFilter.OR.equalsIgnoreCase(n.getOp()) ? or(c, next) : and(c, next);
        }
        return c;
    }

    /** An array of QFilters, all of which must hold (null entries are skipped); null for none. */
    public static Cond from(QFilter... filters) {
        List<Cond> all = new ArrayList<Cond>();
        if (filters != null) {
            for (QFilter f : filters) {
                all.add(from(f));
            }
        }
        return group("and", all);
    }

    public boolean test(Resolver r) {
        if (join == null) {
            return testLeaf(r);
        }
        if ("not".equals(join)) {
            return !parts.get(0).test(r);
        }
        boolean and = "and".equals(join);
        for (Cond c : parts) {
            if (c.test(r) != and) {
                return !and;
            }
        }
        return and;
    }

    /** The ids a row must have to pass (from an "id =" / "id in" leaf that must hold), or null when not limited. */
    public Set<Object> keyIds() {
        if (join == null) {
            if ("id".equalsIgnoreCase(path) && ("=".equals(op) || "in".equals(op))) {
                Set<Object> ids = new LinkedHashSet<Object>();
                for (Object v : list(value)) {
                    ids.add(norm(v));
                }
                return ids;
            }
            return null;
        }
        if ("and".equals(join)) {
            for (Cond c : parts) {
                Set<Object> ids = c.keyIds();
                if (ids != null) {
                    return ids;
                }
            }
        }
        return null;
    }

    private boolean testLeaf(Resolver r) {
        List<Object> lefts;
        if (path != null && NUMBER.matcher(path).matches()) {
            lefts = Collections.<Object>singletonList(new BigDecimal(path)); // "1" = 1
        } else {
            lefts = r.values(path);
        }
        if (lefts.isEmpty()) {
            lefts = Collections.singletonList(null);
        }
        for (Object l : lefts) {
            if (compare(norm(l))) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object l) {
        switch (op) {
            case "=":
            case "==":
                // Unlike standard SQL, where any comparison with NULL is never true, same() treats
                // null as equal to null, 0, "" and false. So "= null" matches a stored 0 or blank,
                // and "!= null" matches only non-empty values.
                return value instanceof Collection || value != null && value.getClass().isArray() ? in(l) : same(l, value);
            case "!=":
            case "<>":
                return !same(l, value);
            case ">":
                return order(l, value, 1, false);
            case ">=":
                return order(l, value, 1, true);
            case "<":
                return order(l, value, -1, false);
            case "<=":
                return order(l, value, -1, true);
            case "in":
                // A null in the list matches a null or empty left value, and "not in" with a null
                // in the list still passes non-empty values that are not in it. In standard SQL, x
                // IN (NULL) is never true, and NOT IN over a list holding NULL never passes a row.
                return in(l);
            case "not in":
                return !in(l);
            case "like":
                return like(l, value);
            case "not like":
                return !like(l, value);
            case "is null":
                // This also holds for a blank or all-space text, unlike standard SQL, where an
                // empty string is not NULL.
                return l == null || l instanceof String && ((String) l).trim().isEmpty();
            case "is not null":
                return !(l == null || l instanceof String && ((String) l).trim().isEmpty());
            case "ftlike":
            case "match":
                return l != null && value != null && String.valueOf(l).toLowerCase(Locale.ROOT)
                        .contains(String.valueOf(norm(value)).replace("%", "").toLowerCase(Locale.ROOT));
            default:
                throw new IllegalArgumentException("unknown compare op '" + op + "' on " + path);
        }
    }

    private boolean in(Object l) {
        for (Object v : list(value)) {
            if (same(l, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> list(Object v) {
        List<Object> out = new ArrayList<Object>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    /** A value as compared: references as their id, texts as text, numbers as BigDecimal. */
    static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Number) {
            return v instanceof Double || v instanceof Float ? new BigDecimal(v.toString())
                    : BigDecimal.valueOf(((Number) v).longValue());
        }
        return v;
    }

    private static boolean isEmpty(Object v) {
        return v == null || v instanceof BigDecimal && ((BigDecimal) v).signum() == 0
                || v instanceof String && ((String) v).trim().isEmpty() || Boolean.FALSE.equals(v);
    }

    static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return isEmpty(a) && isEmpty(b);
        }
        Integer c = compareValues(a, b);
        return c != null ? c == 0 : a.equals(b);
    }

    private static boolean order(Object l, Object v, int sign, boolean orEqual) {
        Integer c = l == null || v == null ? null : compareValues(l, norm(v));
        return c != null && (c * sign > 0 || orEqual && c == 0);
    }

    /** Compares two non-null values of like kinds (numbers, dates, booleans, texts); null when they do not compare. */
    static Integer compareValues(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            return x == null || y == null ? null : Long.compare(x.getTime(), y.getTime());
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) ? Boolean.TRUE
                : "0".equals(s) || "false".equalsIgnoreCase(s) ? Boolean.FALSE : null;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = String.valueOf(v).trim();
        return NUMBER.matcher(s).matches() ? new BigDecimal(s) : null;
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String s = String.valueOf(v).trim();
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    private static boolean like(Object l, Object pattern) {
        if (l == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : String.valueOf(norm(pattern)).toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(String.valueOf(l)).matches();
    }

    @Override
    public String toString() {
        if (join == null) {
            return path + " " + op + " " + value;
        }
        if ("not".equals(join)) {
            return "not (" + parts.get(0) + ")";
        }
        StringBuilder b = new StringBuilder("(");
        for (int i = 0; i < parts.size(); i++) {
            b.append(i > 0 ? " " + join + " " : "").append(parts.get(i));
        }
        return b.append(")").toString();
    }
}
