/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.ext.form.control.events;

public interface CountDownListener {

    void onCountDownEnd(CountDownEvent e);
}
