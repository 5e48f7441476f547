/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {

    private final List<CountDownListener> listeners = new ArrayList<>();

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public void setDuration(int seconds) {
        record("duration=" + seconds);
    }

    /** The count-down runs out. */
    public void end() {
        for (CountDownListener l : listeners) {
            l.onCountDownEnd(new CountDownEvent(this));
        }
    }
}
