// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * A query condition "property cp value", with further conditions chained by {@link #and}/{@link #or}.
 * The chain is read left to right: {@code a.and(b).or(c)} means {@code ((a AND b) OR c)}; a chained filter keeps
 * its own chain, as if in parentheses.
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

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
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
