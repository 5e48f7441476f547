/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name) {
        super(name, "decimal");
    }
}
