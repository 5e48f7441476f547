/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

/** Filters by field key. */
public class ControlFilters {

    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }
}
