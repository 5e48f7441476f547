/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows an entry grid shows. */
public class EntryData {

    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
