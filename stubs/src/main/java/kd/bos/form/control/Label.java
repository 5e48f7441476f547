/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        record("text=" + text);
    }
}
