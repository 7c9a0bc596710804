// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A query condition "property cp value", with further conditions chained by {@link #and}/{@link #or}.
 * The chain is read left to right: {@code a.and(b).or(c)} means {@code ((a AND b) OR c)}; a chained filter keeps
 * its own chain, as if in parentheses.
 * <p>
 * The stand-in's ORM evaluates filters in Java with {@link #test(DynamicObject)}: see there for how property
 * paths and values are compared.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String AND = "AND";
    public static final String OR = "OR";

    private static final Pattern NUMBER_LITERAL = Pattern.compile("-?\\d+(\\.\\d+)?");

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<QFilterNest>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim();
        this.value = value;
    }

    /** A filter without a value ("is null", "is not null"). */
    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    // ---- chaining ----

    /** Adds "AND filter" to this filter's chain; returns this filter. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(AND, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds "OR filter" to this filter's chain; returns this filter. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(OR, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filters chained to this one, in order (not including those chained to them). */
    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return Collections.unmodifiableList(nests);
        }
        List<QFilterNest> all = new ArrayList<QFilterNest>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    /** This filter alone in an array. */
    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** A deep copy of the chain (values are shared). */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return c;
    }

    /** Ands all non-null filters of the array into one (the first is copied); null for none. */
    public static QFilter and(QFilter[] filters) {
        QFilter result = null;
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }
                if (result == null) {
                    result = f.copy();
                } else {
                    result.and(f);
                }
            }
        }
        return result;
    }

    /**
     * A filter from an expression such as {@code "status = 'C' and (org = ? or org is null)"}: conditions
     * "property op value" (op: = != <> > >= < <= like, not like, in, not in, match; or "is [not] null") joined by
     * and/or ("and" binds tighter, as in SQL) with parentheses; a value is a quoted string, a number, true/false, a "?"
     * taking the next parameter, or a parenthesised list of these for in/not in.
     */
    public static QFilter of(String expression, Object... params) {
        ExprParser p = new ExprParser(expression, params == null ? new Object[0] : params);
        QFilter f = p.parseExpr();
        p.skipSpace();
        if (!p.atEnd()) {
            throw new IllegalArgumentException("unexpected text at " + p.pos + " in filter: " + expression);
        }
        return f;
    }

    /** Parser of {@link #of} expressions. */
    private static final class ExprParser {
        private final String text;
        private final Object[] params;
        private int pos;
        private int nextParam;

        ExprParser(String text, Object[] params) {
            this.text = text;
            this.params = params;
        }

        boolean atEnd() {
            return pos >= text.length();
        }

        void skipSpace() {
            while (!atEnd() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /** Consumes a (case-insensitive) keyword followed by a non-word character. */
        boolean keyword(String kw) {
            skipSpace();
            int end = pos + kw.length();
            if (end <= text.length() && text.substring(pos, end).equalsIgnoreCase(kw)
                    && (end == text.length() || !isWordChar(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        boolean symbol(String sym) {
            skipSpace();
            if (text.startsWith(sym, pos)) {
                pos += sym.length();
                return true;
            }
            return false;
        }

        static boolean isWordChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '.';
        }

        /** or-expression: and-expressions joined by "or" (and binds tighter, as in SQL). */
        QFilter parseExpr() {
            QFilter result = parseAnd();
            while (keyword("or")) {
                result = result.copy().or(parseAnd());
            }
            return result;
        }

        QFilter parseAnd() {
            QFilter result = parseTerm();
            while (keyword("and")) {
                result = result.copy().and(parseTerm());
            }
            return result;
        }

        QFilter parseTerm() {
            if (symbol("(")) {
                QFilter inner = parseExpr();
                if (!symbol(")")) {
                    throw error("')' expected");
                }
                return inner;
            }
            skipSpace();
            int start = pos;
            while (!atEnd() && isWordChar(text.charAt(pos))) {
                pos++;
            }
            if (start == pos) {
                throw error("property expected");
            }
            String prop = text.substring(start, pos);
            if (keyword("is")) {
                boolean not = keyword("not");
                if (!keyword("null")) {
                    throw error("'null' expected");
                }
                return new QFilter(prop, not ? QCP.is_notnull : QCP.is_null);
            }
            if (keyword("not")) {
                if (keyword("in")) {
                    return new QFilter(prop, QCP.not_in, parseList());
                }
                if (keyword("like")) {
                    return new QFilter(prop, QCP.not_like, parseValue());
                }
                throw error("'in' or 'like' expected");
            }
            if (keyword("in")) {
                return new QFilter(prop, QCP.in, parseList());
            }
            for (String kw : new String[] {"like", "match"}) {
                if (keyword(kw)) {
                    return new QFilter(prop, kw, parseValue());
                }
            }
            for (String op : new String[] {">=", "<=", "!=", "<>", "=", ">", "<"}) {
                if (symbol(op)) {
                    return new QFilter(prop, op, parseValue());
                }
            }
            throw error("operator expected");
        }

        Object parseList() {
            skipSpace();
            if (!symbol("(")) {
                return parseValue(); // "in ?" with a collection parameter
            }
            List<Object> list = new ArrayList<Object>();
            if (symbol(")")) {
                return list;
            }
            do {
                Object v = parseValue();
                if (v instanceof Collection) {
                    list.addAll((Collection<?>) v);
                } else {
                    list.add(v);
                }
            } while (symbol(","));
            if (!symbol(")")) {
                throw error("')' expected");
            }
            return list;
        }

        Object parseValue() {
            skipSpace();
            if (symbol("?")) {
                if (nextParam >= params.length) {
                    throw error("no parameter for '?'");
                }
                return params[nextParam++];
            }
            if (symbol("'")) {
                StringBuilder sb = new StringBuilder();
                while (true) {
                    if (atEnd()) {
                        throw error("unclosed string");
                    }
                    char c = text.charAt(pos++);
                    if (c == '\'') {
                        if (!atEnd() && text.charAt(pos) == '\'') {
                            sb.append('\'');
                            pos++;
                        } else {
                            return sb.toString();
                        }
                    } else {
                        sb.append(c);
                    }
                }
            }
            if (keyword("null")) {
                return null;
            }
            if (keyword("true")) {
                return Boolean.TRUE;
            }
            if (keyword("false")) {
                return Boolean.FALSE;
            }
            int start = pos;
            while (!atEnd() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                    || (pos == start && text.charAt(pos) == '-'))) {
                pos++;
            }
            if (start == pos) {
                throw error("value expected");
            }
            String num = text.substring(start, pos);
            if (num.contains(".")) {
                return new BigDecimal(num);
            }
            return Long.valueOf(num);
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + pos + " in filter: " + text);
        }
    }

    // ---- evaluation ----

    /**
     * Whether the object satisfies this filter and its chain.
     * <ul>
     * <li>The property is a name of the object's type (query rows have dotted names such as "employee.id"), or a
     * dotted path followed through referenced objects; a collection on the path (an entry, a multi-basedata
     * field) is followed into each of its rows, and the condition holds when it holds for any value reached (an
     * empty collection gives null). A property that is a number literal ("1") is that number.</li>
     * <li>A referenced object compares as its primary key; a {@link LocaleString} as its text; numbers and
     * numeric strings compare as numbers; booleans match true/false, 1/0, "1"/"0", "true"/"false".</li>
     * <li>"in"/"not in" take a collection, an array or a single value; "like" uses % and _; "match" is a
     * case-insensitive contains.</li>
     * </ul>
     */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (QFilterNest n : nests) {
            if (AND.equals(n.getOp())) {
                result = result && n.getFilter().test(obj);
            } else {
                result = result || n.getFilter().test(obj);
            }
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> lefts = new ArrayList<Object>();
        if (property != null && NUMBER_LITERAL.matcher(property.trim()).matches()) {
            lefts.add(new BigDecimal(property.trim()));
        } else {
            collect(obj, property, lefts);
        }
        if (lefts.isEmpty()) {
            lefts.add(null);
        }
        for (Object left : lefts) {
            if (compare(left)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the values the path reaches from {@code obj} to {@code out} (fanning out over collections). */
    private static void collect(Object current, String path, List<Object> out) {
        if (current == null) {
            out.add(null);
            return;
        }
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (Object row : rows) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            throw new IllegalArgumentException("cannot follow " + path + " on a " + current.getClass().getName());
        }
        DynamicObject o = (DynamicObject) current;
        DynamicObjectType type = o.getDynamicObjectType();
        if (type != null && type.getProperty(path) != null) {
            out.add(o.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            // unknown name: DynamicObject reports it
            out.add(o.get(path));
            return;
        }
        Object head = o.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head == null) {
            out.add(null);
        } else {
            collect(head, rest, out);
        }
    }

    private boolean compare(Object left) {
        String op = cp == null ? "" : cp.toLowerCase(Locale.ROOT);
        Object l = normalize(left);
        switch (op) {
            case "=":
            case "==":
                return valueEquals(l, normalize(value));
            case "!=":
            case "<>":
                return !valueEquals(l, normalize(value));
            case ">":
            case ">=":
            case "<":
            case "<=": {
                Object r = normalize(value);
                if (l == null || r == null) {
                    return false; // as in SQL
                }
                int c = order(l, r);
                return ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
            }
            case "in":
                return inValues(l);
            case "not in":
                return !inValues(l);
            case "like":
                return like(l, value);
            case "not like":
                return !like(l, value);
            case "match":
                return l != null && value != null
                        && l.toString().toLowerCase(Locale.ROOT).contains(value.toString().toLowerCase(Locale.ROOT));
            case "is null":
                return l == null || (l instanceof String && ((String) l).trim().isEmpty());
            case "is not null":
                return !(l == null || (l instanceof String && ((String) l).trim().isEmpty()));
            default:
                throw new UnsupportedOperationException("QFilter compare operator not supported: " + cp);
        }
    }

    private boolean inValues(Object left) {
        for (Object v : values(value)) {
            if (valueEquals(left, normalize(v))) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<Object>();
        if (v == null) {
            return list;
        }
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a == null || b == null) {
            // an empty reference is stored as id 0: "x = 0" holds for an unset basedata field
            Object other = a == null ? b : a;
            if (other instanceof Number && BigDecimal.ZERO.compareTo(toNumber(other)) == 0) {
                return true;
            }
            return a == null && b == null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean ba = toBool(a);
            Boolean bb = toBool(b);
            return ba != null && ba.equals(bb);
        }
        BigDecimal na = toNumber(a);
        BigDecimal nb = toNumber(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Orders two non-null values: dates by time, numbers (and numeric strings) by value, else by text. */
    private static int order(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal na = toNumber(a);
        BigDecimal nb = toNumber(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (NUMBER_LITERAL.matcher(s).matches()) {
                return new BigDecimal(s);
            }
        }
        return null;
    }

    private static boolean like(Object left, Object pattern) {
        if (left == null || pattern == null) {
            return false;
        }
        String p = pattern.toString();
        StringBuilder re = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(left.toString()).matches();
    }

    // ---- text ----

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!"is null".equalsIgnoreCase(cp) && !"is not null".equalsIgnoreCase(cp)) {
            sb.append(' ').append(valueText(value));
        }
        String text = sb.toString();
        for (QFilterNest n : nests) {
            text = "(" + text + ") " + n.getOp() + " (" + n.getFilter().toString() + ")";
        }
        return text;
    }

    private static String valueText(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            boolean first = true;
            for (Object o : values(v)) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(valueText(o));
            }
            return sb.append(')').toString();
        }
        Object n = normalize(v);
        if (n instanceof String) {
            return "'" + n + "'";
        }
        return String.valueOf(n);
    }

    /** One chained filter and the operator ("AND"/"OR") joining it. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }
}
