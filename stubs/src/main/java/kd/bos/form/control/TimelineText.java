/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineText {

    private final LocaleString text;
    private final TimeLineStyle style;

    public TimelineText(LocaleString text, TimeLineStyle style) {
        this.text = text;
        this.style = style;
    }

    @Override
    public String toString() {
        return String.valueOf(text);
    }
}
