/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** The data of a form: header fields and entry rows. */
public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    DynamicObject getDataEntity(boolean includeEntry);
}
