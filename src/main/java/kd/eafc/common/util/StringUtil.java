/*
 * Thin wrappers over commons-lang StringUtils, plus a parser for file extensions.
 */
package kd.eafc.common.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static boolean isBlank(CharSequence cs) {
        return StringUtils.isBlank(cs);
    }

    public static boolean isNotBlank(CharSequence cs) {
        return StringUtils.isNotBlank(cs);
    }

    /**
     * 非 null 且 toString() 非空
     */
    public static boolean isNotEmpty(Object obj) {
        // Unlike isBlank, this counts whitespace as content, so a string of spaces is not empty
        // here.
        return obj != null && !obj.toString().isEmpty();
    }

    public static String defaultIfEmpty(String str, String defaultStr) {
        return StringUtils.defaultIfEmpty(str, defaultStr);
    }

    /**
     * 负数下标从末尾计数, 如 (s, 0, -1) 去掉最后一个字符
     */
    public static String substring(String str, int start, int end) {
        return StringUtils.substring(str, start, end);
    }

    /**
     * 文件扩展名(不含点), 忽略 url 参数
     */
    public static String getFileExt(String nameOrUrl) {
        if (isBlank(nameOrUrl)) {
            return "";
        }
        // Drops the query string, then the directory part after either kind of slash, then takes
        // the text after the last dot. For example, /a/b.tar.gz?x=1 gives gz, and /a.b/file gives
        // an empty string because its only dot is in the folder name.
        String name = StringUtils.substringBefore(nameOrUrl, "?");
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
