/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;

/** The context of a filter column (its control filters). */
public class ControlContext {
    private ControlFilters controlFilters;

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
