/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Query;
import kd.bos.standin.data.Store;

public class DeleteServiceHelper {

    /** Deletes the rows passing the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject o : Query.find(entityName, filters, null)) {
            Store.remove(entityName, o.getPkValue());
            count++;
        }
        return count;
    }
}
