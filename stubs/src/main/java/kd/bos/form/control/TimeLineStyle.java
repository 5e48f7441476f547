/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

public class TimeLineStyle {

    private final String color;

    public TimeLineStyle(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
