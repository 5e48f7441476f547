/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.report;

/** A report list column from the form metadata: field key, data index, field type; hidden or shown. */
public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;
    private final String dateIndex;
    private final String fieldType;
    private final String displayProp;
    private boolean hide;

    public ReportColumn(String fieldKey, String dateIndex, String fieldType, String displayProp) {
        this.fieldKey = fieldKey;
        this.dateIndex = dateIndex;
        this.fieldType = fieldType;
        this.displayProp = displayProp;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getDateIndex() {
        return dateIndex;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    /** Hidden columns are not shown by the report list. */
    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
