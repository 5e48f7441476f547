/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

public class SplitContainer extends Control {

    public void setCollapse(String panelKey, boolean collapse) {
        record("collapse " + panelKey + "=" + collapse);
    }
}
