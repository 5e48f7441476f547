/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.standin.data;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

/** Conversions and comparisons of field values (numbers compare by value, dates as dates, the rest as text). */
public class Values {

    public static BigDecimal number(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return new BigDecimal(v.toString().trim());
    }

    /** A Date from a Date, millis, or text "yyyy-MM-dd[ HH:mm[:ss]]"; null stays null. */
    public static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    /** Text of a value as the runner prints it: dates as yyyy-MM-dd (with the time when there is one). */
    public static String format(Date d) {
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }

    /** Text of a list or report cell: the first of an Object[], a reference's name (else id), dates formatted, null empty. */
    public static String text(Object v) {
        if (v instanceof Object[]) {
            v = ((Object[]) v).length == 0 ? null : ((Object[]) v)[0];
        }
        if (v instanceof DynamicObject) {
            Object name = ((DynamicObject) v).get("name");
            return String.valueOf(name != null ? name : ((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return format((Date) v);
        }
        return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    /** Compares two values: -1, 0, 1; null sorts first. References compare by their id. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            return da.compareTo(db);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            try {
                return number(a).compareTo(number(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return Integer.signum(a.toString().compareTo(b.toString()));
    }

    public static boolean eq(Object a, Object b) {
        return compare(a, b) == 0;
    }
}
