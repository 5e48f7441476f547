/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.standin.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.algo.MemDataSet;

/** Queries over the store: matching rows, and select lists evaluated per row (or per entry row). */
public class Query {

    /** The stored rows of an entity passing the filters, ordered by "f [asc|desc], g ..." (null: stored order). */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject o : Store.all(entity)) {
            if (Filters.test(filters, field(type, o, null, null))) {
                found.add(o);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                Comparator<DynamicObject> c = Comparator.comparing(o -> first(Store.resolve(o, words[0])), Values::compare);
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        return found;
    }

    /**
     * The select list evaluated on the matching rows: one row per record, or per entry row when a plain item
     * names an entry field ("entry.f"; a record without entry rows gives one row with nulls for them).
     */
    public static MemDataSet dataSet(String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String entry = null;
        for (String item : select.split(",")) {
            String path = item.trim().split("\\s+")[0];
            int dot = path.indexOf('.');
            if (dot > 0 && type.getProperty(path.substring(0, dot)) instanceof EntryProp) {
                entry = path.substring(0, dot);
                break;
            }
        }
        List<Function<String, Object>> records = new ArrayList<>();
        for (DynamicObject o : find(entity, filters, orderBy)) {
            if (entry == null) {
                records.add(field(type, o, null, null));
                continue;
            }
            DynamicObjectCollection rows = o.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows.isEmpty() ? java.util.Collections.<DynamicObject>singletonList(null) : rows) {
                Function<String, Object> f = field(type, o, entry, row);
                if (row == null || Filters.test(filters, f)) {
                    records.add(f);
                }
            }
        }
        return MemDataSet.of(select, records);
    }

    /** The rows of a select list as DynamicObjects whose fields are the selected names. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters, String orderBy) {
        MemDataSet ds = dataSet(entity, select, filters, orderBy);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String column : ds.columns()) {
            type.getProperties().add(new DynamicProperty(column, "query"));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Object[] values : ds.rows()) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                o.set(ds.columns()[i], values[i]);
            }
            result.add(o);
        }
        return result;
    }

    /** A record's field function: paths of the entry read the given entry row; references give their id. */
    private static Function<String, Object> field(DynamicObjectType type, DynamicObject o, String entry, DynamicObject row) {
        return path -> {
            if (!Store.hasField(type, path)) {
                throw new IllegalArgumentException("no field " + type.getName() + "." + path);
            }
            Object v = entry != null && path.startsWith(entry + ".")
                    ? row == null ? null : Store.resolve(row, path.substring(entry.length() + 1))
                    : Store.resolve(o, path);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof DynamicObjectCollection ? null : v;
        };
    }

    private static Object first(Object v) {
        return v instanceof List ? ((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0) : v;
    }
}
