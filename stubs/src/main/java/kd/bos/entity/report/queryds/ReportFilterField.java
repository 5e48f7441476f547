/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.report.queryds;

/** A field of the report's filter form: its key and the entity field it filters. */
public class ReportFilterField {
    private final String key;
    private final String fieldName;

    public ReportFilterField(String key, String fieldName) {
        this.key = key;
        this.fieldName = fieldName;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }
}
