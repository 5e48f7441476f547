/*
 * The runner of the platform stand-in (not platform code): it does the platform's part for this module's plug-ins
 * (opens forms, passes on clicks, runs report queries, Open API methods and tasks) from a script, one command a
 * line, and prints what each command changed. Lines starting with '#' are comments.
 */
package kd.bos.runner;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Runner {

    /** One runner command: the words of its line after the command name (quotes group words). */
    public interface Command {
        void run(Runner runner, List<String> args) throws Exception;
    }

    private final Map<String, Command> commands = new LinkedHashMap<>();
    public final PrintStream out;
    /** The folder of the script being run: relative paths in commands are resolved against it. */
    public String baseDir = ".";

    public Runner(PrintStream out) {
        this.out = out;
        CoreCommands.register(this);
        FormCommands.register(this);
        ReportCommands.register(this);
        ViewerCommands.register(this);
        ListCommands.register(this);
    }

    public void register(String name, Command command) {
        commands.put(name, command);
    }

    public static void main(String[] args) throws Exception {
        Runner runner = new Runner(new PrintStream(System.out, true, "UTF-8"));
        for (String file : args) {
            runner.baseDir = Paths.get(file).toAbsolutePath().getParent().toString();
            runner.runScript(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        }
    }

    public void runScript(String script) throws Exception {
        for (String line : script.split("\r?\n")) {
            runLine(line);
        }
    }

    public void runLine(String line) throws Exception {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        List<String> words = split(trimmed);
        Command command = commands.get(words.get(0));
        out.println("> " + trimmed);
        if (command == null) {
            out.println("  unknown command: " + words.get(0));
            return;
        }
        try {
            command.run(this, words.subList(1, words.size()));
        } catch (Throwable e) {
            Throwable cause = e.getCause() != null && e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            out.println("  error: " + cause);
        }
    }

    /** Splits on blanks; double quotes keep blanks (a word wholly in quotes loses them); brackets and braces keep JSON together. */
    public static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && depth == 0) {
                quoted = !quoted;
            }
            if (!quoted) {
                if (c == '[' || c == '{') {
                    depth++;
                } else if (c == ']' || c == '}') {
                    depth--;
                }
            }
            if (c == ' ' && !quoted && depth == 0) {
                addWord(words, word);
                continue;
            }
            word.append(c);
        }
        addWord(words, word);
        return words;
    }

    private static void addWord(List<String> words, StringBuilder word) {
        String w = word.toString();
        if (w.length() >= 2 && w.startsWith("\"") && w.endsWith("\"")) {
            w = w.substring(1, w.length() - 1);
        }
        if (!w.isEmpty()) {
            words.add(w);
        }
        word.setLength(0);
    }

    /** key=value words as a map (the value as written). */
    public static Map<String, String> keyValues(List<String> args) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                map.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        return map;
    }
}
