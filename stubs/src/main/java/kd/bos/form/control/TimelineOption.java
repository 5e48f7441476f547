/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

/** One point of a timeline: label, content, status and dot display. */
public class TimelineOption {

    public enum Status {
        FINISH;

        public String getValue() {
            return name().toLowerCase();
        }
    }

    public enum DotDisplay {
        DEFAULT;

        public String getValue() {
            return name().toLowerCase();
        }
    }

    private TimelineContentOption content;
    private TimelineLabelOption label;
    private String status;
    private String dotDisplay;

    public void setContent(TimelineContentOption content) {
        this.content = content;
    }

    public void setLabel(TimelineLabelOption label) {
        this.label = label;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDotDisplay(String dotDisplay) {
        this.dotDisplay = dotDisplay;
    }

    @Override
    public String toString() {
        return "{" + label + " | " + content + " | " + status + "}";
    }
}
