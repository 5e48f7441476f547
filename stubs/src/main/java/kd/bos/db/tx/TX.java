/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.db.tx;

public class TX {

    /** Starts a transaction over the store: marked for rollback, its close puts the store back as it was. */
    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
