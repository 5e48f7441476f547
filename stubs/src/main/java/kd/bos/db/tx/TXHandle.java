/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.db.tx;

import kd.bos.standin.data.Store;

public class TXHandle implements AutoCloseable {

    private final Object before = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(before);
        }
    }
}
