/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A container; its items are the controls the metadata puts in it. */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
