/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a stored entity, read from its metadata. */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
