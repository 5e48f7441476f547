/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;

/** The platform's base of list plug-ins: the list events (empty unless overridden) and the selection. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = ((ListView) getView()).focusRow();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void packageData(PackageDataEvent e) {
    }
}
