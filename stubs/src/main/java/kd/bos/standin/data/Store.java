/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.standin.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * The in-memory store of the process: rows per entity id, keyed by id. Stored rows keep references as ids;
 * reading a reference gives the referenced stored row. Ids are given on first save (entry rows too).
 */
public class Store {

    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static long nextId = 1000001L;

    /** The stored rows of an entity, in insertion order (the stored objects themselves). */
    public static synchronized List<DynamicObject> all(String entityId) {
        Map<Long, DynamicObject> rows = DATA.get(entityId);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    /** The stored row of an entity with that id, or null. */
    public static synchronized DynamicObject get(String entityId, Object id) {
        Map<Long, DynamicObject> rows = DATA.get(entityId);
        Long key = key(id);
        return rows == null || key == null ? null : rows.get(key);
    }

    /** Saves a copy of o: gives o (and its entry rows) ids when they have none. */
    public static synchronized void put(DynamicObject o) {
        giveIds(o);
        DATA.computeIfAbsent(o.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(key(o.getPkValue()), copy(o, true));
    }

    public static synchronized void remove(String entityId, Object id) {
        Map<Long, DynamicObject> rows = DATA.get(entityId);
        if (rows != null) {
            rows.remove(key(id));
        }
    }

    /** A copy of all stored rows, for {@link #restore(Object)} (a transaction's rollback). */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : DATA.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            e.getValue().forEach((id, o) -> rows.put(id, copy(o, true)));
            copy.put(e.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        DATA.clear();
        DATA.putAll((Map<String, Map<Long, DynamicObject>>) snapshot);
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    /** Loads rows per entity id: {"entity":[{"id":1,"field":"v","ref":5,"entry":[{...}]}]} (references by id). */
    public static synchronized void load(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : root.keySet()) {
            for (Object row : root.getJSONArray(entity)) {
                put(fromJson(EntityMetadataCache.getDataEntityType(entity), (JSONObject) row));
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject row) {
        DynamicObject o = new DynamicObject(type);
        for (String name : row.keySet()) {
            IDataEntityProperty p = type.getProperty(name);
            if (p == null) {
                throw new IllegalArgumentException("no field " + type.getName() + "." + name);
            }
            if (p instanceof EntryProp) {
                for (Object r : row.getJSONArray(name)) {
                    o.getDynamicObjectCollection(name).add(fromJson(((EntryProp) p).getItemType(), (JSONObject) r));
                }
            } else {
                o.set(name, convert(((DynamicProperty) p).getType(), row.get(name)));
            }
        }
        return o;
    }

    private static Object convert(String type, Object v) {
        if (v == null) {
            return null;
        }
        switch (type) {
            case "integer":
                return Values.number(v).intValue();
            case "long":
            case "basedata":
                return v instanceof Number || v.toString().matches("-?\\d+") ? (Object) Values.number(v).longValue() : v.toString();
            case "decimal":
                return Values.number(v);
            case "date":
                return Values.date(v);
            case "boolean":
                return v instanceof Boolean ? v : Boolean.valueOf("1".equals(v.toString()) || "true".equals(v.toString()));
            default:
                return v.toString();
        }
    }

    /**
     * The value of a path on o: "f", "ref.f", "ref.id", "entry.f". Through an entry the result is a List with
     * one value per entry row. Unknown fields give null.
     */
    public static Object resolve(DynamicObject o, String path) {
        DynamicObjectType type = o.getDynamicObjectType();
        int dot = path.indexOf('.');
        if (type.getProperty(path) != null || dot < 0) {
            return o.get(path);
        }
        Object head = o.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) head) {
                Object v = resolve(row, rest);
                if (v instanceof List) {
                    values.addAll((List<?>) v);
                } else {
                    values.add(v);
                }
            }
            return values;
        }
        return head instanceof DynamicObject ? resolve((DynamicObject) head, rest) : null;
    }

    /** Whether path names a field of the type (its first part, or the whole path). */
    public static boolean hasField(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        return type.getProperty(path) != null || dot > 0 && type.getProperty(path.substring(0, dot)) != null;
    }

    /** The stored row of a reference, or a row holding only the id when none is stored; null for no id. */
    public static synchronized DynamicObject ref(String entityId, Object id) {
        Long key = key(id);
        if (key == null || key == 0L) {
            return null;
        }
        DynamicObject row = get(entityId, key);
        if (row == null) {
            row = new DynamicObject(new DynamicObjectType(entityId));
            row.set("id", key);
        }
        return row;
    }

    /** A deep copy (entries copied); with ids, references are kept as their ids. */
    public static DynamicObject copy(DynamicObject o, boolean refsAsIds) {
        DynamicObject c = new DynamicObject(o.getDynamicObjectType());
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    c.getDynamicObjectCollection(p.getName()).add(copy(row, refsAsIds));
                }
            } else {
                Object v = o.get(p.getName());
                c.set(p.getName(), refsAsIds && v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return c;
    }

    /** A row as JSON: references as ids, entries as arrays, dates as text. */
    public static JSONObject toJson(DynamicObject o) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = Values.format((Date) v);
            }
            if (v != null) {
                json.put(p.getName(), v);
            }
        }
        return json;
    }

    private static void giveIds(DynamicObject o) {
        Long id = key(o.getPkValue());
        if (id == null || id == 0L) {
            o.set("id", nextId++);
        } else if (id >= nextId) {
            nextId = id + 1;
        }
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    giveIds(row);
                }
            }
        }
    }

    private static Long key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null || id.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(id.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
