/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.events;

import java.util.List;

/** The result of an operation: the primary keys it succeeded on. */
public class OperationResult {

    private final List<Object> successPkIds;

    public OperationResult(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
