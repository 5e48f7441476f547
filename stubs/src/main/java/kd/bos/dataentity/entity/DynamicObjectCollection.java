/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry (or of a query result). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
