/* Stand-in for the print client (a printing device reached by the print-shield service): it only keeps the jobs it
 * receives so that they can be looked at. Not the platform's code. */
package kd.bos.standin.print;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PrintClient {

    private static final Map<String, List<String>> JOBS = Collections.synchronizedMap(new TreeMap<>());

    private PrintClient() {
    }

    /** Receives a print job: its id and the urls of the files to print. */
    public static void receive(String jobId, List<String> fileUrls) {
        JOBS.put(jobId, new ArrayList<>(fileUrls));
    }

    /** The jobs received so far, job id to file urls. */
    public static Map<String, List<String>> received() {
        return JOBS;
    }
}
