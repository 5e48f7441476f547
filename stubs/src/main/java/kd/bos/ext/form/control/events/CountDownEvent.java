/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {

    public CountDownEvent(Object source) {
        super(source);
    }
}
