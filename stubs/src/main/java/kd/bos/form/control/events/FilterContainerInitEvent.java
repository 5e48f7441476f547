/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

/** The set-up of a filter panel: its common, scheme and fast filter columns (mutable). */
public class FilterContainerInitEvent {

    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns,
            List<FilterColumn> fastFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
        this.fastFilterColumns = fastFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    /** The column with that key (common columns first), or null. */
    public FilterColumn getFilterColumn(String key) {
        List<FilterColumn> all = new ArrayList<>(commonFilterColumns);
        all.addAll(schemeFilterColumns);
        all.addAll(fastFilterColumns);
        for (FilterColumn column : all) {
            if (key.equals(column.getKey())) {
                return column;
            }
        }
        return null;
    }
}
