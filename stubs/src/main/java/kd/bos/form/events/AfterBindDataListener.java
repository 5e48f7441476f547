/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.events;

public interface AfterBindDataListener {

    void afterBindData(AfterBindDataEvent e);
}
