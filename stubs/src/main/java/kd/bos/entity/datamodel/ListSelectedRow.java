/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.datamodel;

/** A selected list row: its primary key and row index. */
public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final int rowKey;

    public ListSelectedRow(Object primaryKeyValue, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }
}
