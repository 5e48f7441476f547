/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

public class TimelineLabelOption {

    private final TimelineText title;
    private final TimelineText description;

    public TimelineLabelOption(TimelineText title, TimelineText description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public String toString() {
        return title + " " + description;
    }
}
