/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
