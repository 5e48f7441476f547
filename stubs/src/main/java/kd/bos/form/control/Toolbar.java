/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

/** A toolbar; its item clicks go to the view's item-click listeners. */
public class Toolbar extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        // Registers on the view, so every toolbar's item clicks reach the listener; on the
        // platform a toolbar reports only its own.
        view.addItemClickListener(listener);
    }
}
