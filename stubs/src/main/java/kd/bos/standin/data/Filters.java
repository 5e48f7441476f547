/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.standin.data;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import kd.bos.orm.query.QFilter;

/** Evaluates QFilters against a record given as a function from field path to value. */
public class Filters {

    /** Whether the record passes all filters (null or empty: yes). */
    public static boolean test(QFilter[] filters, Function<String, Object> field) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, field)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter f, Function<String, Object> field) {
        boolean result = term(f, field);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            boolean next = test(n.getFilter(), field);
            result = "OR".equals(n.getOp()) ? result || next : result && next;
        }
        return result;
    }

    private static boolean term(QFilter f, Function<String, Object> field) {
        String cp = f.getCP().trim().toLowerCase();
        Object value = f.getValue();
        if ("ftlike".equals(cp)) {
            String[] parts = String.valueOf(value).split("#", 2);
            for (String word : parts.length > 1 ? parts[1].split("\b") : new String[0]) {
                for (String name : parts[0].split(",")) {
                    if (test(new QFilter(name.trim(), "like", "%" + word + "%"), field)) {
                        return true;
                    }
                }
            }
            return parts.length < 2 || parts[1].isEmpty();
        }
        Object v = f.getProperty().matches("\\d+") ? f.getProperty() : field.apply(f.getProperty());
        if (v instanceof List) {
            List<?> list = (List<?>) v;
            if (list.isEmpty()) {
                return one(cp, null, value);
            }
            for (Object item : list) {
                if (one(cp, item, value)) {
                    return true;
                }
            }
            return false;
        }
        return one(cp, v, value);
    }

    private static boolean one(String cp, Object v, Object value) {
        switch (cp) {
            case "=":
                return v != null && Values.eq(v, value);
            case "!=":
            case "<>":
                return !Values.eq(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : QFilter.values(value)) {
                    found |= v != null && Values.eq(v, item);
                }
                return found == "in".equals(cp);
            case "like":
            case "not like":
                boolean like = v != null && like(v.toString(), String.valueOf(value));
                return like == "like".equals(cp);
            case "is null":
                return v == null || v.toString().isEmpty();
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("QFilter compare type not supported: " + cp);
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }
}
