/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.list;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The grid of a list form: its columns from the metadata ("columns": key, "header" false for entry fields). */
public class BillList extends Control {
    private final List<IListColumn> columns = new ArrayList<>();

    @Override
    public void bind(String key, FormView view) {
        super.bind(key, view);
        JSONArray specs = view.meta().getJSONArray("columns");
        for (int i = 0; specs != null && i < specs.size(); i++) {
            JSONObject c = specs.getJSONObject(i);
            ListColumn column = new ListColumn(c.getString("key"), !Boolean.FALSE.equals(c.getBoolean("header")));
            column.dataIndex = c.getString("dataIndex");
            columns.add(column);
        }
    }

    public List<IListColumn> getShowListColumns() {
        return columns;
    }

    /** The focused row (the last clicked or first selected), or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((ListView) view).focusRow();
    }

    /** A list column: field key, head or entry field, visibility (0 hidden). */
    public static class ListColumn implements IListColumn {
        private final String key;
        private final boolean header;
        private int visible = 63;
        private String dataIndex;

        public ListColumn(String key, boolean header) {
            this.key = key;
            this.header = header;
        }

        @Override
        public String getListFieldKey() {
            return key;
        }

        @Override
        public boolean isHeaderField() {
            return header;
        }

        @Override
        public void setVisible(int visible) {
            this.visible = visible;
        }

        /** The field path whose value the column shows: "dataIndex" in the metadata, else the key. */
        public String getDataIndex() {
            return dataIndex != null ? dataIndex : key;
        }

        public boolean isVisible() {
            return visible != 0;
        }
    }
}
