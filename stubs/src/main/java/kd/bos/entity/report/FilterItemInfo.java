/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.report;

/** One value of the report's filter form: property, compare type (a QFilter operator such as "=" or ">="), value. */
public class FilterItemInfo {
    private final String propName;
    private final String compareType;
    private Object value;

    public FilterItemInfo(String propName, String compareType, Object value) {
        this.propName = propName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
