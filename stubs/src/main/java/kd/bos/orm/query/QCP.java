/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
}
