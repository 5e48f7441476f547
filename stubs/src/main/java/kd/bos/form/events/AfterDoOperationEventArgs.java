/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {

    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
