/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens a list of an entity (billFormId), with filters and order. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
