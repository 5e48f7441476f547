/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.report.events;

/** Whether one report column may be sorted and filtered from its header. */
public class SortAndFilterEvent {
    private final String columnKey;
    private boolean sort;
    private boolean filter;

    public SortAndFilterEvent(String columnKey) {
        this.columnKey = columnKey;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
