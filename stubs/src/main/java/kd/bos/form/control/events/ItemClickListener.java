/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control.events;

/** Listens to toolbar item clicks. */
public interface ItemClickListener {

    void itemClick(ItemClickEvent evt);
}
