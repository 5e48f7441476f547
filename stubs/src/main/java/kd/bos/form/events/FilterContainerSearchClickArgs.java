/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;

/** The report filter panel search click: the common filter and fast filter values. */
public class FilterContainerSearchClickArgs extends EventObject {

    private final Object currentCommonFilter;
    private final Object fastFilterValues;

    public FilterContainerSearchClickArgs(Object source, Object currentCommonFilter, Object fastFilterValues) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
        this.fastFilterValues = fastFilterValues;
    }

    public Object getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public Object getFastFilterValues() {
        return fastFilterValues;
    }
}
