/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

import java.util.List;

public class Timeline extends Control {

    public void setClientTimelineOptions(List<TimelineOption> options) {
        record("options=" + options);
    }
}
