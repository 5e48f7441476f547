/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

import java.util.List;

public class TimelineContentOption {

    private final TimelineText title;
    private final List<TimelineText> descriptions;

    public TimelineContentOption(TimelineText title, List<TimelineText> descriptions) {
        this.title = title;
        this.descriptions = descriptions;
    }

    @Override
    public String toString() {
        return title + " " + descriptions;
    }
}
