/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;

/**
 * The report list: the columns of the form metadata ("columns": key, dataIndex, type, displayProp), the rows of the
 * last query (row numbers start at 1), the selected rows and the focused row ("row" in the entry state).
 */
public class ReportList extends Control {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private final ReportModel reportModel = new ReportModel();

    @Override
    public void bind(String key, FormView view) {
        super.bind(key, view);
        JSONArray specs = view.meta().getJSONArray("columns");
        for (int i = 0; specs != null && i < specs.size(); i++) {
            JSONObject c = specs.getJSONObject(i);
            columns.add(new ReportColumn(c.getString("key"), c.getString("dataIndex"), c.getString("type"), c.getString("displayProp")));
        }
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public ReportModel getReportModel() {
        return reportModel;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public int getTotalRecords() {
        return rows.size();
    }

    public void selectRows(int[] rowIndexes, int focusRow) {
        entryState.selectedRows = rowIndexes.clone();
        entryState.state.put("row", focusRow);
        record("selectRows " + Arrays.toString(rowIndexes));
    }

    public void clearEntryState() {
        entryState.selectedRows = new int[0];
        entryState.state.clear();
        record("clearEntryState");
    }

    /** The host shows the rows of a query (selection cleared). */
    public void setRows(List<DynamicObject> newRows) {
        rows.clear();
        rows.addAll(newRows);
        entryState.selectedRows = new int[0];
        entryState.state.clear();
    }

    /** The user clicks the hyperlink of a cell (the row gets the focus). */
    public void hyperLinkClick(String fieldName, int row) {
        entryState.state.put("row", row);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperListeners)) {
            listener.hyperLinkClick(evt);
        }
    }

    /** The rows of the report, by row number (from 1). */
    public class ReportModel {
        public DynamicObject getRowData(int row) {
            return rows.get(row - 1);
        }
    }

    /** The selected rows and the focused row of the list. */
    public static class EntryState {
        private int[] selectedRows = new int[0];
        private final Map<String, Object> state = new HashMap<>();

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public Map<String, Object> getState() {
            return state;
        }
    }
}
