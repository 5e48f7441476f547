/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {

    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
