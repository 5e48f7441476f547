/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** An entry grid bound to the model entry of the same key. */
public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getDataEntity(true).getDynamicObjectCollection(key).toArray(new DynamicObject[0]));
    }

    /** The user clicks a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        for (HyperLinkClickListener l : hyperLinkListeners) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex));
        }
    }
}
