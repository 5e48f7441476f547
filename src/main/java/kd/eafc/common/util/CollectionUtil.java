/*
 * Converts a list of objects to Long values through their text form.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtil {

    public static List<Long> convertToLongList(List<Object> list) {
        List<Long> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object o : list) {
            // Each element must be non-null and its toString must parse as a long, such as "42" or
            // 42. Anything else throws.
            result.add(Long.valueOf(o.toString()));
        }
        return result;
    }
}
