/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The filter of a report query: QFilters of the filter panel's common filter columns (property = the column's field
 * name), column-header filters (property = the report column key), the fast filter, the filter-form items and their
 * values by key, and a free map for plug-ins.
 */
public class FilterInfo {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> headFilters = new ArrayList<>();
    private FastFilter fastFilter;
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final Map<String, Object> otherEntryFilter = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    public FastFilter getFastFilter() {
        return fastFilter;
    }

    public void setFastFilter(FastFilter fastFilter) {
        this.fastFilter = fastFilter;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public Map<String, Object> getOtherEntryFilter() {
        return otherEntryFilter;
    }

    /** The filter-form values by key (filled with the filter items). */
    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = values.get(key);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
