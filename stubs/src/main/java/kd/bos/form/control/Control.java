/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

/** A control of a form, by key; what it is told to show is recorded on its view. */
public class Control {

    protected String key;
    protected FormView view;

    /** Called by the view that builds the control from the form metadata. */
    public void bind(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    protected void record(String what) {
        view.record(key + " " + what);
    }
}
