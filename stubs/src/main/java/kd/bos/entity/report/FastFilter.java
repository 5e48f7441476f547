/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The fast-filter text of a report: one map per search, with the lists "FieldName" and "Value". */
public class FastFilter {
    private final List<Map<String, List<Object>>> fastFilter = new ArrayList<>();

    public List<Map<String, List<Object>>> getFastFilter() {
        return fastFilter;
    }
}
