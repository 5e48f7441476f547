/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** A list form. */
public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    Object getListModel();

    String getBillFormId();
}
