/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Query;
import kd.bos.standin.data.Store;

/** Loads stored rows as whole objects (copies: changes count once saved); the select list is not narrowed. */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject o : Query.find(entityName, filters, orderBy)) {
            rows.add(Store.copy(o, false));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get(type.getName(), pk);
            if (o != null) {
                rows.add(Store.copy(o, false));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** The row with that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = Store.get(entityName, pk);
        return o == null ? null : Store.copy(o, false);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    /** The first row passing the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * No cache is kept here: each call queries the store again and returns a fresh copy, whereas
     * the platform's method can answer from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * Like the method above, this reads the store on every call and keeps no cache, so each call
     * returns new copies keyed by id.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectFields, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
