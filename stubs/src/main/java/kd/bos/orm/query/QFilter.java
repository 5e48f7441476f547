/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A condition "property cp value" with and/or nested conditions, applied left to right
 * ((this and n1) or n2 ...). and/or change this filter and return it.
 */
public class QFilter implements Serializable {

    private String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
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

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The nested conditions (with children: also theirs, depth first). */
    public List<QFilterNest> getNests(boolean withChildren) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (withChildren) {
                list.addAll(n.filter.getNests(true));
            }
        }
        return list;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The condition as an expression of the stand-in's DataSet language. */
    @Override
    public String toString() {
        String text = term();
        for (QFilterNest n : nests) {
            text = "(" + text + ") " + n.op + " (" + n.filter + ")";
        }
        return text;
    }

    private String term() {
        String op = cp.trim().toLowerCase();
        if ("ftlike".equals(op)) {
            String[] parts = String.valueOf(value).split("#", 2);
            List<String> terms = new ArrayList<>();
            for (String word : parts.length > 1 ? parts[1].split("\b") : new String[0]) {
                for (String field : parts[0].split(",")) {
                    terms.add(field.trim() + " like " + literal("%" + word + "%"));
                }
            }
            return terms.isEmpty() ? "1 = 1" : "(" + String.join(" or ", terms) + ")";
        }
        if (op.startsWith("is ")) {
            return property + " " + op;
        }
        if (op.endsWith("in")) {
            List<String> items = new ArrayList<>();
            for (Object v : values(value)) {
                items.add(literal(v));
            }
            return property + " " + op + " (" + String.join(",", items) + ")";
        }
        return property + " " + op + " " + literal(value);
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        String s = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }

    /** The items of an in-value: a collection, an array, or one value. */
    public static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    /** A nested condition and how it joins (AND / OR). */
    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }
}
