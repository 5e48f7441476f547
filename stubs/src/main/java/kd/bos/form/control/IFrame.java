/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

public class IFrame extends Control {

    public void setSrc(String src) {
        record("src=" + src);
    }
}
