/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** Filters and order of a list opened by a ListShowParameter. */
public class ListFilterParameter {
    private final List<QFilter> qFilters;
    private final String orderBy;

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
