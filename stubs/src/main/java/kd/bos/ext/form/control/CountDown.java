/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {

    /** Count-downs started and not yet run out. */
    private static final List<CountDown> RUNNING = new ArrayList<>();

    private final List<CountDownListener> listeners = new ArrayList<>();

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public void setDuration(int seconds) {
        record("duration=" + seconds);
        RUNNING.add(this);
    }

    /** The time of the count-downs started passes (the runner calls this after each user action). */
    public static void endRunning() {
        List<CountDown> ending = new ArrayList<>(RUNNING);
        RUNNING.clear();
        ending.forEach(CountDown::end);
    }

    /** The count-down runs out. */
    public void end() {
        for (CountDownListener l : listeners) {
            l.onCountDownEnd(new CountDownEvent(this));
        }
    }
}
