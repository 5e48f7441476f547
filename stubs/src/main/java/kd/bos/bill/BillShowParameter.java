/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill form on one record (pk id). */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private boolean hasRight;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
