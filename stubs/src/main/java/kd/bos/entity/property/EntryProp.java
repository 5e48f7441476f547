/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry (rows of a child type); its value is a DynamicObjectCollection. */
public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    /** The type of the entry's rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
