/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.filter;

import java.util.List;

/** The values a control filters on. */
public class ControlFilter {

    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = value;
    }

    public List<Object> getValue() {
        return value;
    }
}
