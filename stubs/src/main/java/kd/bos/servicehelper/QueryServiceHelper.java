/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Query;

/** Plain query rows: each row's fields are the selected names ("ref.f", aliases); references give their id. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.rows(entityName, selectFields, filters, null);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.find(entityName, filters, null).isEmpty();
    }

    /** Ids of the matching rows, at most limit (limit &lt;= 0: all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int limit) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Query.find(entityName, filters, orderBy)) {
            if (limit > 0 && ids.size() >= limit) {
                break;
            }
            ids.add(o.getPkValue());
        }
        return ids;
    }
}
