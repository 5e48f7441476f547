/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.watermark;

/** A watermark setting (a bean serialised with fastjson): the text to stamp. */
public class WaterMark {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
