/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Query;
import kd.bos.standin.data.Values;
import kd.bos.standin.report.FilterPanel;

/**
 * A list form (metadata "type": "list"): the rows of its entity ("entity", or the list parameter's bill form) that
 * pass the plug-ins' setFilter, the list parameter's filters and the user's conditions, in the columns of its
 * BillList. Rows are numbered from 1; the selection holds the rows' primary keys.
 */
public class ListView extends FormView implements IListView {
    private final FilterPanel filterPanel;
    private final List<DynamicObject> rows = new ArrayList<>();
    /** Per row: which line of the shown entry it is (a record shows one row per entry line when entry columns show). */
    private final List<Integer> entryLines = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow focus;

    public ListView(FormShowParameter parameter) {
        super(parameter);
        filterPanel = new FilterPanel(meta);
    }

    @Override
    public String getBillFormId() {
        return parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
            ? ((ListShowParameter) parameter).getBillFormId() : meta.getString("entity");
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public Object getListModel() {
        return rows;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The focused row (the last clicked, else the first selected), or null. */
    public ListSelectedRow focusRow() {
        return focus != null ? focus : selected.isEmpty() ? null : selected.get(0);
    }

    public int rowCount() {
        return rows.size();
    }

    private BillList billList() {
        for (Control control : controls.values()) {
            if (control instanceof BillList) {
                return (BillList) control;
            }
        }
        throw new IllegalStateException("no BillList in " + parameter.getFormId());
    }

    @Override
    protected void beforeBindData() {
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(filterPanel.common);
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(billList().getShowListColumns());
        // a list's toolbar items reach every plug-in of the list, listener or not
        fire(this::addItemClickListener);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(filterArgs);
                ((AbstractListPlugin) p).beforeCreateListColumns(columnArgs);
            }
        });
    }

    @Override
    public boolean open() {
        boolean opened = super.open();
        if (opened) {
            search(new ArrayList<>(), null, null);
        }
        return opened;
    }

    @Override
    public void refresh() {
        record("refresh");
        search(new ArrayList<>(), null, null);
    }

    /** Loads the rows: plug-in filters, list parameter filters, the user's conditions and fast text; then shows them. */
    public void search(List<String> conditions, String fastText, String sortInfo) {
        SetFilterEvent e = new SetFilterEvent();
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        String orderBy = sortInfo != null ? sortInfo : e.getOrderBy();
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getListFilterParameter() != null) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            if (orderBy == null) {
                orderBy = ((ListShowParameter) parameter).getListFilterParameter().getOrderBy();
            }
        }
        FilterInfo info = filterPanel.filter(conditions, new ArrayList<>(), null, new ArrayList<>());
        filters.addAll(info.getQFilters());
        if (fastText != null && meta.getJSONArray("fastFilter") != null) {
            QFilter fast = null;
            for (String field : meta.getJSONArray("fastFilter").toJavaList(String.class)) {
                QFilter one = new QFilter(field, "like", "%" + fastText + "%");
                fast = fast == null ? one : fast.or(one);
            }
            filters.add(fast);
        }
        rows.clear();
        entryLines.clear();
        String entry = shownEntry();
        for (DynamicObject record : Query.find(getBillFormId(), filters.toArray(new QFilter[0]), orderBy)) {
            int lines = entry == null ? 1 : Math.max(1, record.getDynamicObjectCollection(entry).size());
            for (int line = 0; line < lines; line++) {
                rows.add(record);
                entryLines.add(line);
            }
        }
        selected.clear();
        focus = null;
        record("list: " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            record("  row " + (i + 1) + ": " + show(rows.get(i), entry, entryLines.get(i)));
        }
    }

    /** The entry whose fields show in visible columns, or null. */
    private String shownEntry() {
        for (IListColumn column : billList().getShowListColumns()) {
            String path = column instanceof BillList.ListColumn ? ((BillList.ListColumn) column).getDataIndex() : column.getListFieldKey();
            boolean visible = !(column instanceof BillList.ListColumn) || ((BillList.ListColumn) column).isVisible();
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : null;
            if (visible && head != null && EntityMetadataCache.getDataEntityType(getBillFormId()).getProperty(head) instanceof EntryProp) {
                return head;
            }
        }
        return null;
    }

    private String show(DynamicObject row, String entry, int line) {
        StringJoiner cells = new StringJoiner(" | ");
        cells.add("id=" + row.getPkValue());
        for (IListColumn column : billList().getShowListColumns()) {
            if (column instanceof BillList.ListColumn && !((BillList.ListColumn) column).isVisible()) {
                continue;
            }
            String path = column instanceof BillList.ListColumn ? ((BillList.ListColumn) column).getDataIndex() : column.getListFieldKey();
            Object value = entry != null && path.startsWith(entry + ".")
                ? row.getDynamicObjectCollection(entry).isEmpty() ? null
                : row.getDynamicObjectCollection(entry).get(line).get(path.substring(entry.length() + 1)) : row.get(path);
            PackageDataEvent evt = new PackageDataEvent(new ColumnDesc(column.getListFieldKey()), row,
                value instanceof Date ? new Object[] {Values.format((Date) value)} : value == null ? new Object[] {null} : value);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).packageData(evt);
                }
            });
            cells.add(column.getListFieldKey() + "=" + Values.text(evt.getFormatValue()));
        }
        return cells.toString();
    }

    /** The user checks these rows (numbered from 1). */
    public void selectRows(int[] rowNumbers) {
        selected.clear();
        focus = null;
        for (int row : rowNumbers) {
            selected.add(new ListSelectedRow(rows.get(row - 1).getPkValue(), row));
        }
        record("selectRows " + java.util.Arrays.toString(rowNumbers));
    }

    /** The user clicks a cell's hyperlink: the row gets the focus (and is selected when nothing is). */
    public void hyperLinkClick(String fieldName, int row) {
        focus = new ListSelectedRow(rows.get(row - 1).getPkValue(), row);
        if (selected.isEmpty()) {
            selected.add(focus);
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList(), fieldName, row));
        fire(p -> {
            if (p instanceof AbstractListPlugin && !args.isCancel()) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
    }

    /** An operation acts on the selected rows. */
    @Override
    protected List<Object> operationPkIds() {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            ids.add(row.getPrimaryKeyValue());
        }
        return ids;
    }
}
