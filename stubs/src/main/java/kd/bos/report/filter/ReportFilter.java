/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

/** The filter panel of a report; its toolbar items are clicked like the form's. */
public class ReportFilter extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        ((FormView) view).addItemClickListener(listener);
    }
}
