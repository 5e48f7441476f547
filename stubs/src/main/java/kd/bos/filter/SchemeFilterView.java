/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** The scheme part of a filter container. */
public class SchemeFilterView extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
