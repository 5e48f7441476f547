/*
 * Formats and parses dates with SimpleDateFormat. Parsing tries three fixed patterns and returns
 * null instead of throwing.
 */
package kd.eafc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * The three patterns have distinct lengths of 19, 10 and 7 characters, so any input is tried
     * against at most one of them.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"};

    public static String formatDate(Date date, String pattern) {
        // Each call makes its own formatter, because a SimpleDateFormat keeps mutable state and
        // must not be shared across threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return formatDate(date, "yyyy-MM-dd");
    }

    /**
     * 日期为空时返回 null
     */
    public static String format(Date date, String pattern) {
        return date == null ? null : formatDate(date, pattern);
    }

    /**
     * 解析 yyyy-MM-dd HH:mm:ss / yyyy-MM-dd / yyyy-MM; 日期原样返回, 无法解析返回 null
     */
    public static Date parseDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value == null || StringUtil.isBlank(value.toString())) {
            return null;
        }
        String str = value.toString().trim();
        for (String pattern : PATTERNS) {
            // Input length picks the pattern. A 10-character string is only tried as yyyy-MM-dd,
            // and a string of any other length returns null.
            if (str.length() == pattern.length()) {
                Date date = parseDateTime(str, pattern);
                if (date != null) {
                    return date;
                }
            }
        }
        return null;
    }

    /**
     * 按格式解析, 失败返回 null
     */
    public static Date parseDateTime(String value, String pattern) {
        if (StringUtil.isBlank(value)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them over
        // into the next year.
        format.setLenient(false);
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
