/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Listens to button clicks. */
public interface ClickListener {

    void click(EventObject evt);
}
