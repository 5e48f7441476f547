/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field of an entity type; its type is the metadata's type word (text, integer, long, decimal, date, boolean, ...). */
public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {

    private final String name;
    private final String type;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    /** The metadata's type word: text, integer, long, decimal, date, boolean, combo, basedata or entry. */
    public String getType() {
        return type;
    }
}
