/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.list.column;

/** A list column, the source of a list's PackageDataEvent. */
public class ColumnDesc {
    private final String fieldKey;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
