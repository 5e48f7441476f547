/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Before a filter field opens its F7 list: the referenced entity and the filters to add (mutable). */
public class BeforeFilterF7SelectEvent {

    private final String refEntityId;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
