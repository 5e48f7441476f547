/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
