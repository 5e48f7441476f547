package kd.eafc.fr;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import kd.bos.runner.Runner;

/** Runs runner lines on a new runner, as a user's script would, and returns what they printed. */
public final class Scripts {

    private Scripts() {
    }

    /** The context line (or null) first, then the lines. */
    public static String run(String context, String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 here, with UTF-8 again in toString, so all printed lines are in out
        // when it is read and Chinese text decodes intact.
        Runner runner = new Runner(new PrintStream(out, true, "UTF-8"));
        if (context != null) {
            runner.runLine(context);
        }
        for (String line : lines) {
            runner.runLine(line);
        }
        return out.toString("UTF-8");
    }
}
