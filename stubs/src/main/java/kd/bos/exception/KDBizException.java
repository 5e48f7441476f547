/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
