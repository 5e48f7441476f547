/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.data.Store;
import kd.bos.standin.data.Values;

/**
 * A data row of an entity type. References (basedata fields) may hold the referenced row or only its id; get
 * returns the row (from the store, or a row holding only the id when the store has none). Dotted names read
 * through references ("creator.id"); through an entry they read its first row.
 */
public class DynamicObject implements Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType()));
            } else if ("id".equals(p.getName())) {
                values.put("id", 0L);
            } else if (p instanceof DynamicProperty) {
                String t = ((DynamicProperty) p).getType();
                Object empty = "boolean".equals(t) ? Boolean.FALSE : "long".equals(t) ? (Object) 0L : "integer".equals(t) ? (Object) 0 : null;
                if (empty != null) {
                    values.put(p.getName(), empty);
                }
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObjectCollection) {
                    head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
                }
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            return values.get(name);
        }
        Object v = values.get(name);
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            return Store.ref(((BasedataProp) p).getBaseEntityId(), v);
        }
        return v;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        return Values.number(get(name)).longValue();
    }

    public int getInt(String name) {
        return Values.number(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.number(get(name));
    }

    public Date getDate(String name) {
        return Values.date(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equals(v.toString()) || "1".equals(v.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
