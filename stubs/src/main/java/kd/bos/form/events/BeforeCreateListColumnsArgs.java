/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

/** Before a list builds its columns (mutable). */
public class BeforeCreateListColumnsArgs {

    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
