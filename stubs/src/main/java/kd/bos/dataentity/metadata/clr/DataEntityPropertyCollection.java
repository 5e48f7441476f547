/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The fields of an entity type, in metadata order. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    /** The field named so, or null. */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
