/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(Object msg);

    void error(String msg, Throwable e);

    void error(String format, Object... args);
}
