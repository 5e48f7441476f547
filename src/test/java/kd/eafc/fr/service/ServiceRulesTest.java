/*
 * Checks that getPrintTaskList for an org with no tasks returns an empty list and claims nothing.
 * The test uses its own Runner on examples/data.json.
 */
package kd.eafc.fr.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.standin.data.Store;

/** Rules of the Open API services beyond the jobs' runs (OpenApiJobsTest). */
class ServiceRulesTest {

    @Test
    void pendingPrintTasksAreOnlyThoseOfTheAskedOrg() throws Exception {
        Store.clear();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Runner runner = new Runner(new PrintStream(out, true, "UTF-8"));
        // No context line is run; the request carries its own user and org.
        runner.runLine("data examples/data.json");
        runner.runLine("api kd.eafc.fr.openapi.v2.ThirdPrintTaskApiController.getPrintTaskList {\"userId\":\"1\",\"orgId\":\"200\"}");
        assertTrue(out.toString("UTF-8").contains("\"data\":[]"), out.toString("UTF-8"));
        // Three tasks still have status 0, so the call marked none of them as handed out.
        assertEquals(3, Store.all("fpy_third_print_task").stream().filter(t -> "0".equals(t.getString("fpy_status"))).count());
    }
}
