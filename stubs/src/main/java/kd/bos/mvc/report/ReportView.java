/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.mvc.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.standin.algo.MemDataSet;
import kd.bos.standin.data.Query;
import kd.bos.standin.data.Store;
import kd.bos.standin.data.Values;
import kd.bos.standin.report.FilterPanel;

/**
 * A report form (metadata "type": "report"): its filter panel ("filters"), its report list ("columns"), its data
 * plug-in ("dataPlugin"). A query fills the query parameter from the user's conditions, lets the form plug-ins
 * verify it and prepare it, runs the data plug-in and shows the rows (formatted through packageData). The values
 * of the filter form's items are also set on the form's model fields of the same key, when it has them.
 */
public class ReportView extends FormView {
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final FilterPanel filterPanel;
    private List<String> conditions = new ArrayList<>();
    private String fastText;
    private boolean queried;

    public ReportView(FormShowParameter parameter) {
        super(parameter);
        filterPanel = new FilterPanel(meta);
        queryParam.getReportFilterFieldConfig().getReportFilterFields().addAll(filterPanel.items);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The report list control (the one of type ReportList). */
    public ReportList reportList() {
        for (Control control : controls.values()) {
            if (control instanceof ReportList) {
                return (ReportList) control;
            }
        }
        throw new IllegalStateException("no ReportList in " + parameter.getFormId());
    }

    @Override
    protected void beforeBindData() {
        FilterContainerInitEvent evt = new FilterContainerInitEvent(filterPanel.common, filterPanel.scheme, filterPanel.fast);
        List<SortAndFilterEvent> columns = new ArrayList<>();
        for (AbstractReportColumn column : reportList().getColumns()) {
            columns.add(new SortAndFilterEvent(((ReportColumn) column).getFieldKey()));
        }
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).fireFilterContainerInit(evt, queryParam);
                ((AbstractReportFormPlugin) plugin).setSortAndFilter(columns);
            }
        }
        filterPanel.describe().forEach(this::record);
    }

    /** The user searches: conditions ("key=value", see FilterPanel), a fast-filter text, a sort "key asc|desc". */
    public void search(List<String> conditions, String fastText, String sortInfo) {
        this.conditions = conditions;
        this.fastText = fastText;
        queryParam.setSortInfo(sortInfo);
        query();
    }

    /** The user opens the base-data list (F7) of a filter: the rows of its entity that pass the plug-ins' filters. */
    public void f7(String filterKey) {
        String type = filterPanel.type(filterKey);
        if (!type.startsWith("basedata:")) {
            throw new IllegalArgumentException("not a base-data filter: " + filterKey);
        }
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(type.substring("basedata:".length()));
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).filterContainerBeforeF7Select(evt);
            }
        });
        StringJoiner rows = new StringJoiner(",");
        for (DynamicObject row : Query.find(evt.getRefEntityId(), evt.getQfilters().toArray(new QFilter[0]), null)) {
            rows.add(row.getPkValue() + ":" + row.get("name"));
        }
        record("f7 " + filterKey + ": " + rows);
    }

    /** Shows the report again: runs the last query again (nothing before the first query). */
    @Override
    public void refresh() {
        record("refresh");
        if (queried) {
            query();
        }
    }

    @Override
    public void invokeOperation(String operateKey) {
        super.invokeOperation(operateKey);
        if ("refresh".equals(operateKey) && queried) {
            query();
        }
    }

    private void query() {
        queried = true;
        List<String> columnKeys = new ArrayList<>();
        for (AbstractReportColumn column : reportList().getColumns()) {
            columnKeys.add(((ReportColumn) column).getFieldKey());
        }
        List<String> fastFields = new ArrayList<>();
        if (meta.getJSONArray("fastFilter") != null) {
            fastFields = meta.getJSONArray("fastFilter").toJavaList(String.class);
        }
        queryParam.setFilter(filterPanel.filter(conditions, columnKeys, fastText, fastFields));
        for (ReportFilterField field : filterPanel.items) {
            if (model.getDataEntity(true).getDynamicObjectType().getProperty(field.getKey()) != null) {
                model.setValue(field.getKey(), queryParam.getFilter().getValues().get(field.getKey()));
            }
        }
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(queryParam)) {
                record("query refused");
                return;
            }
        }
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(queryParam);
            }
        });
        DataSet dataSet;
        try {
            AbstractReportListDataPlugin dataPlugin =
                (AbstractReportListDataPlugin) Class.forName(meta.getString("dataPlugin")).newInstance();
            dataPlugin.setQueryParam(queryParam);
            dataPlugin.getColumns(new ArrayList<>(reportList().getColumns()));
            dataSet = dataPlugin.query(queryParam, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        MemDataSet data = (MemDataSet) dataSet;
        DynamicObjectType rowType = new DynamicObjectType(parameter.getFormId());
        List<DynamicObject> rows = new ArrayList<>();
        for (Object[] values : data.rows()) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(data.columns()[i], values[i]);
            }
            addColumnValues(row);
            rows.add(row);
        }
        ReportList list = reportList();
        list.setRows(rows);
        Map<?, ?> hidden = columnSetting(list);
        record("query: " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            record("  row " + (i + 1) + ": " + show(list, rows.get(i), hidden));
        }
    }

    /**
     * A row also holds each column's value under the column key; a column whose metadata names its base data
     * ("ref": entity id) holds that row, and its fields as "KEY.field".
     */
    private void addColumnValues(DynamicObject row) {
        JSONArray specs = meta.getJSONArray("columns");
        for (int i = 0; specs != null && i < specs.size(); i++) {
            JSONObject spec = specs.getJSONObject(i);
            String key = spec.getString("key");
            Object value = cell(row, (ReportColumn) reportList().getColumns().get(i));
            if (value == null || row.get(key) != null) {
                continue;
            }
            if (spec.getString("ref") != null && !(value instanceof DynamicObject)) {
                value = Store.ref(spec.getString("ref"), value);
            }
            row.set(key, value);
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                row.set(key + ".id", ref.getPkValue());
                ref.getDynamicObjectType().getProperties().forEach(p -> row.set(key + "." + p.getName(), ref.get(p.getName())));
            }
        }
    }

    /** The user's column setting of the list ("FORM_LIST_reportcolumnsmap": column key -> true when hidden). */
    private Map<?, ?> columnSetting(ReportList list) {
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
            getEntityId() + "_" + list.getKey() + "_reportcolumnsmap");
        return setting == null ? new HashMap<>() : (Map<?, ?>) SerializationUtils.deSerializeFromBase64(setting);
    }

    /** The shown cells of a row: each visible column's value, formatted by the plug-ins' packageData. */
    private String show(ReportList list, DynamicObject row, Map<?, ?> hidden) {
        StringJoiner cells = new StringJoiner(" | ");
        for (AbstractReportColumn c : list.getColumns()) {
            ReportColumn column = (ReportColumn) c;
            if (column.isHide() || Boolean.TRUE.equals(hidden.get(column.getFieldKey()))) {
                continue;
            }
            Object value = cell(row, column);
            PackageDataEvent evt = new PackageDataEvent(column, row,
                value instanceof Date ? new Object[] {Values.format((Date) value)} : value);
            fire(p -> {
                if (p instanceof AbstractReportFormPlugin) {
                    ((AbstractReportFormPlugin) p).packageData(evt);
                }
            });
            cells.add(column.getFieldKey() + "=" + Values.text(evt.getFormatValue()));
        }
        return cells.toString();
    }

    /**
     * A column's value: the data set column named as its key, else as its data index, else as its key less the
     * suffix; for a base-data column the display property (default name) of that field when the data set has it.
     */
    private static Object cell(DynamicObject row, ReportColumn column) {
        String key = column.getFieldKey();
        String[] names = {key, column.getDateIndex(), key.length() > 2 && key.charAt(key.length() - 2) == '_'
            ? key.substring(0, key.length() - 2) : null};
        String display = "basedata".equals(column.getFieldType())
            ? "." + (column.getDisplayProp() == null ? "name" : column.getDisplayProp()) : null;
        for (String name : names) {
            Object value = name == null || name.isEmpty() ? null : row.get(name);
            if (value != null && display != null && row.get(name + display) != null) {
                return row.get(name + display);
            }
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
