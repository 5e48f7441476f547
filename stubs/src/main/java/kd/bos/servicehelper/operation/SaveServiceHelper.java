/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.data.Store;

/** Saves rows into the store; rows (and entry rows) without an id get one. */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.put(o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        Store.put(dataEntity);
    }
}
