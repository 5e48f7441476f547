/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
