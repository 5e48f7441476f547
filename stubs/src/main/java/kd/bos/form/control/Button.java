/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the button. */
    public void click() {
        for (ClickListener l : clickListeners) {
            l.click(new EventObject(this));
        }
    }
}
