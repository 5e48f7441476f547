/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One cell about to be shown by a report or list: the column (ReportColumn or ColumnDesc), the row, and the value to
 * show (for date columns an Object[] whose element 0 is the "yyyy-MM-dd" text, else the value itself).
 */
public class PackageDataEvent {
    private final Object source;
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        this.source = source;
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public Object getSource() {
        return source;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
