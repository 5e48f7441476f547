/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {

    public TreeNodeCheckEvent(Object source) {
        super(source);
    }
}
