/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference to a row of another entity (its value is that row as a DynamicObject). */
public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
