/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.standin.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;
import kd.bos.standin.data.Values;

/**
 * The filter panel of a report or list, from the form metadata's "filters": key -> type, or key -> {"field": the
 * filtered field (default the key), "type": text|date|combo|basedata:ENTITY, "kind": common (default) | scheme | fast |
 * common,scheme | item (a field of the filter form), "asItem": true (a common column giving filter items),
 * "items": {value: caption}, "caption"}. Base-data columns list the entity's rows as combo items. Turns the user's conditions ("key=v", "key>=v", "key<v", "key!=v", "key~v" for like,
 * "key=a..b" for [a, b)) and the columns' default values into a FilterInfo. A filter-form item gives a filter item
 * (value: base data id, date, text) and its value (base data as the row) by key.
 */
public class FilterPanel {
    private static final Pattern CONDITION = Pattern.compile("^([\\w.]+?)(>=|<=|!=|=|>|<|~)(.*)$");

    public final List<FilterColumn> common = new ArrayList<>();
    public final List<FilterColumn> scheme = new ArrayList<>();
    public final List<FilterColumn> fast = new ArrayList<>();
    public final List<ReportFilterField> items = new ArrayList<>();
    private final Map<String, JSONObject> specs = new HashMap<>();

    public FilterPanel(JSONObject meta) {
        JSONObject filters = meta.getJSONObject("filters");
        if (filters == null) {
            return;
        }
        for (String key : filters.keySet()) {
            Object raw = filters.get(key);
            JSONObject spec = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject();
            if (!(raw instanceof JSONObject)) {
                spec.put("type", String.valueOf(raw));
            }
            specs.put(key, spec);
            String kind = spec.getString("kind") == null ? "common" : spec.getString("kind");
            if ("item".equals(kind)) {
                items.add(new ReportFilterField(key, field(key)));
                continue;
            }
            for (String one : kind.split(",")) {
                FilterColumn column = newColumn(one, type(key));
                column.setId(key);
                column.setFieldName(field(key));
                column.setCaption(new LocaleString(spec.getString("caption") == null ? key : spec.getString("caption")));
                List<ComboItem> comboItems = comboItems(key);
                if (column instanceof CommonFilterColumn) {
                    ((CommonFilterColumn) column).setComboItems(comboItems);
                } else {
                    ((SchemeFilterColumn) column).setComboItems(comboItems);
                }
                ("scheme".equals(one) ? scheme : "fast".equals(one) ? fast : common).add(column);
            }
        }
    }

    /** What the common columns offer after their set-up: combo items and default values. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (FilterColumn column : common) {
            StringJoiner items = new StringJoiner(",");
            for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                items.add(item.getValue() + ":" + item.getCaption());
            }
            if (items.length() > 0 || !column.getDefaultValues().isEmpty()) {
                lines.add("filter " + column.getKey() + " items=[" + items + "] default=" + column.getDefaultValues());
            }
        }
        return lines;
    }

    private static FilterColumn newColumn(String kind, String type) {
        if ("scheme".equals(kind)) {
            return new SchemeFilterColumn();
        }
        return "date".equals(type) ? new CommonDateFilterColumn()
            : type.startsWith("basedata:") ? new CommonBaseDataFilterColumn() : new CommonFilterColumn();
    }

    private String field(String key) {
        JSONObject spec = specs.get(key);
        return spec == null || spec.getString("field") == null ? key : spec.getString("field");
    }

    /** The type of a filter's field: text, date, combo, basedata:ENTITY. */
    public String type(String key) {
        JSONObject spec = specs.get(key);
        return spec == null || spec.getString("type") == null ? "text" : spec.getString("type");
    }

    private List<ComboItem> comboItems(String key) {
        List<ComboItem> list = new ArrayList<>();
        JSONObject fixed = specs.get(key).getJSONObject("items");
        if (fixed != null) {
            fixed.forEach((v, c) -> list.add(new ComboItem(new LocaleString(String.valueOf(c)), v)));
        } else if (type(key).startsWith("basedata:")) {
            for (DynamicObject row : Store.all(type(key).substring("basedata:".length()))) {
                list.add(new ComboItem(new LocaleString(String.valueOf(row.get("name"))), String.valueOf(row.getPkValue())));
            }
        }
        return list;
    }

    /** A user's value in the type of the field: dates as Date, decimals as BigDecimal; base data as its id, or as its row (asRow). */
    private Object typed(String key, String value, boolean asRow) {
        String type = type(key);
        if ("date".equals(type)) {
            return Values.date(value.length() == 7 ? value + "-01" : value);
        }
        if ("decimal".equals(type)) {
            return new java.math.BigDecimal(value);
        }
        if (asRow && type.startsWith("basedata:")) {
            return Store.ref(type.substring("basedata:".length()), Long.valueOf(value));
        }
        return value;
    }

    /**
     * The filter of a query: conditions on report column keys become head filters, on filter-form items filter
     * items, others QFilters of the panel (also the default values of the common columns not given).
     */
    public FilterInfo filter(List<String> conditions, Collection<String> columnKeys, String fastText, List<String> fastFields) {
        FilterInfo info = new FilterInfo();
        List<String> given = new ArrayList<>();
        for (String condition : conditions) {
            Matcher m = CONDITION.matcher(condition);
            if (!m.matches()) {
                throw new IllegalArgumentException("not a condition: " + condition);
            }
            String key = m.group(1);
            String op = "~".equals(m.group(2)) ? "like" : m.group(2);
            String value = "like".equals(op) ? "%" + m.group(3) + "%" : m.group(3);
            given.add(key);
            JSONObject spec = specs.get(key);
            if (columnKeys.contains(key)) {
                info.getHeadFilters().add(new QFilter(key, op, value));
            } else if (isItem(key)) {
                addItem(info, key, op, value);
            } else {
                info.getQFilters().add(condition(key, op, value));
            }
        }
        for (FilterColumn column : common) {
            List<Object> defaults = column.getDefaultValues();
            if (given.contains(column.getKey()) || defaults == null || defaults.isEmpty() || defaults.get(0) == null) {
                continue;
            }
            String value = defaults.size() > 1 ? defaults.get(0) + ".." + defaults.get(1) : String.valueOf(defaults.get(0));
            if (isItem(column.getKey())) {
                addItem(info, column.getKey(), "=", value);
            } else {
                info.getQFilters().add(condition(column.getKey(), "=", value));
            }
        }
        if (fastText != null) {
            FastFilter fastFilter = new FastFilter();
            Map<String, List<Object>> search = new HashMap<>();
            search.put("FieldName", new ArrayList<>(fastFields));
            search.put("Value", new ArrayList<>(Arrays.asList((Object) fastText)));
            fastFilter.getFastFilter().add(search);
            info.setFastFilter(fastFilter);
        }
        return info;
    }

    /** A field of the filter form, or a common column whose values go to the filter items ("asItem": true). */
    private boolean isItem(String key) {
        JSONObject spec = specs.get(key);
        return spec != null && ("item".equals(spec.getString("kind")) || spec.getBooleanValue("asItem"));
    }

    private void addItem(FilterInfo info, String key, String op, String value) {
        int range = "=".equals(op) ? value.indexOf("..") : -1;
        if (range > 0) {
            info.getFilterItems().add(new FilterItemInfo(key, ">=", typed(key, value.substring(0, range), false)));
            info.getFilterItems().add(new FilterItemInfo(key, "<", typed(key, value.substring(range + 2), false)));
            value = value.substring(0, range);
        } else {
            info.getFilterItems().add(new FilterItemInfo(key, op, typed(key, value, false)));
        }
        info.getValues().put(key, typed(key, value, true));
    }

    private QFilter condition(String key, String op, String value) {
        String field = field(key);
        int range = "=".equals(op) ? value.indexOf("..") : -1;
        if (range > 0) {
            return new QFilter(field, ">=", typed(key, value.substring(0, range), false))
                .and(new QFilter(field, "<", typed(key, value.substring(range + 2), false)));
        }
        return new QFilter(field, op, typed(key, value, false));
    }
}
