/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * The model of a form over one DynamicObject (new, or the record a bill shows). A key names a header field or a field of an
 * entry (the row index picks the row; without it the entry's current row). Changes call changed; a user's change
 * calls beforeChanged first.
 */
public class DataModel implements IDataModel {

    private final DynamicObject dataEntity;
    private final Map<String, String> entryOf = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty f : ((EntryProp) p).getItemType().getProperties()) {
                    if (type.getProperty(f.getName()) == null) {
                        entryOf.put(f.getName(), p.getName());
                    }
                }
            }
        }
    }

    /** Before a field changes (the platform tells the plug-ins). */
    protected void beforeChanged(PropertyChangedArgs args) {
    }

    /** After a field changed. */
    protected void changed(PropertyChangedArgs args) {
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf.get(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject row = row(entry, currentRow(entry));
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf.get(key);
        setValue(key, value, entry == null ? 0 : currentRow(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        change(key, value, rowIndex, false);
    }

    /** A change the user makes in the form (row null: the entry's current row): the plug-ins hear of it before and after. */
    public void setValueByUser(String key, Object value, Integer rowIndex) {
        String entry = entryOf.get(key);
        change(key, value, rowIndex != null ? rowIndex : entry == null ? 0 : currentRow(entry), true);
    }

    private void change(String key, Object value, int rowIndex, boolean byUser) {
        String entry = entryOf.get(key);
        DynamicObject target = entry == null ? dataEntity : row(entry, rowIndex);
        if (target == null) {
            throw new IndexOutOfBoundsException(entry + " has no row " + rowIndex);
        }
        IDataEntityProperty prop = target.getDynamicObjectType().getProperty(key);
        if (prop == null) {
            throw new IllegalArgumentException("the form has no field " + key);
        }
        Object old = target.get(key);
        if (Objects.equals(old, value)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(rowIndex, old, value)});
        if (byUser) {
            beforeChanged(args);
        }
        target.set(key, value);
        changed(args);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        if (rows.getDynamicObjectType().getProperty("seq") != null) {
            row.set("seq", rows.size() + 1);
        }
        rows.add(row);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] index = new int[count];
        for (int i = 0; i < count; i++) {
            index[i] = createNewEntryRow(entryKey);
        }
        return index;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    private int currentRow(String entry) {
        Integer row = currentRows.get(entry);
        return row == null ? 0 : row;
    }

    private DynamicObject row(String entry, int rowIndex) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }
}
