/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.ControlContext;

/** A column of a filter panel: key, field name, caption, default value(s). */
public class FilterColumn {
    private String key;
    private String fieldName;
    private LocaleString caption;
    private boolean multi;
    private List<Object> defaultValues = new ArrayList<>();
    private ControlContext context;

    public String getKey() {
        return key;
    }

    public void setId(String id) {
        this.key = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        defaultValues.add(value);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues = values == null ? new ArrayList<>() : values;
    }

    public ControlContext getContext() {
        return context;
    }
}
