/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String eventName, String eventArgs) {
        super(source);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
