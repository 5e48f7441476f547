/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** The search of a filter panel: a filter per field key and the fast filters. */
public class SearchClickEvent extends EventObject {

    private final Map<String, QFilter> filters;
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, Map<String, QFilter> filters, List<QFilter> fastQFilters) {
        super(source);
        this.filters = filters;
        this.fastQFilters = fastQFilters;
    }

    /** The filter on that field, or null. */
    public QFilter getQFilter(String fieldKey) {
        return filters.get(fieldKey);
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
