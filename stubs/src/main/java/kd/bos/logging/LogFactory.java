/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs print to stderr: warn and error always, info only with -Dstandin.log=info. Every line is also kept in
 * {@link #lines()} so that the runner can show what a call logged.
 */
public class LogFactory {

    private static final List<String> LINES = new ArrayList<>();

    public static Log getLog(Class<?> type) {
        return new StandinLog(type.getSimpleName());
    }

    /** The lines logged since the last {@link #clear()}, each "LEVEL message". */
    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }

    static synchronized void write(String level, String name, String msg, Throwable e) {
        String line = level + " " + msg + (e != null ? " " + e : "");
        if (LINES.size() >= 1000) {
            LINES.remove(0);
        }
        LINES.add(line);
        if (!"INFO".equals(level) || "info".equals(System.getProperty("standin.log"))) {
            System.err.println("[" + name + "] " + line);
        }
    }

    private static class StandinLog implements Log {
        private final String name;

        StandinLog(String name) {
            this.name = name;
        }

        private void log(String level, String format, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            Throwable e = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
            for (int at = format.indexOf("{}"); at >= 0 && i < args.length; at = format.indexOf("{}", from)) {
                sb.append(format, from, at).append(args[i] instanceof Object[] ? java.util.Arrays.toString((Object[]) args[i]) : args[i]);
                i++;
                from = at + 2;
            }
            sb.append(format.substring(from));
            write(level, name, sb.toString(), i < args.length ? e : null);
        }

        public void info(String msg) {
            write("INFO", name, msg, null);
        }

        public void info(String format, Object... args) {
            log("INFO", format, args);
        }

        public void warn(Object msg) {
            write("WARN", name, String.valueOf(msg), null);
        }

        public void error(String msg, Throwable e) {
            write("ERROR", name, msg, e);
        }

        public void error(String format, Object... args) {
            log("ERROR", format, args);
        }
    }
}
