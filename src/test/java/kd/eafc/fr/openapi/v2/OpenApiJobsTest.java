/*
 * Runs Open API controller methods and an HTTP action line by line through one Runner per test,
 * loaded with examples/data.json under user 1 and org 100. The runner prints into a byte buffer
 * that run resets before each line, so each call returns only the output of its own line, while
 * context and data carry over between lines. Tests check the JSON replies, the print task records
 * in Store, and the cache entries that accessUrlByBillIds writes. Each generated link's view id
 * then opens the viewer in the same runner.
 */
package kd.eafc.fr.openapi.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.standin.data.Store;
import kd.eafc.common.constant.custom.cache.CacheTypeConstant;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;

/** Jobs 36-39: the Open API methods and the watermark HTTP action, run as the runner runs them. */
class OpenApiJobsTest {
    /**
     * Output buffer shared with the runner's stream. It is reset before each line.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        Store.clear();
        // Autoflush means output is in the buffer when runLine returns. Its UTF-8 encoding matches
        // the decoding in run.
        runner = new Runner(new PrintStream(bytes, true, "UTF-8"));
        run("context user=1 org=100 account=a1 tenant=t1 path=http://host/ierp");
        run("data examples/data.json");
    }

    private String run(String line) throws Exception {
        bytes.reset();
        runner.runLine(line);
        return bytes.toString("UTF-8");
    }

    private DynamicObject task(String billno) {
        // get() throws if no task has this billno, which fails the test.
        return Store.all("fpy_third_print_task").stream().filter(t -> billno.equals(t.getString("billno"))).findFirst().get();
    }

    @Test
    void getPrintTaskListHandsOutPendingTasksOfUserAndOrgOnce() throws Exception {
        // User 1 and org 100 get JOB-1 and JOB-2 but not JOB-3.
        String first = run("api kd.eafc.fr.openapi.v2.ThirdPrintTaskApiController.getPrintTaskList {\"userId\":\"1\",\"orgId\":\"100\"}");
        assertTrue(first.contains("\"jobId\":\"JOB-1\"") && first.contains("\"jobId\":\"JOB-2\"") && first.contains("b.pdf"), first);
        assertFalse(first.contains("JOB-3"), first);
        // A task that has been handed out moves from status 0 to status 1. JOB-3 stays at 0, and a
        // repeat call returns an empty list.
        assertEquals("1", task("JOB-1").getString("fpy_status"));
        assertEquals("0", task("JOB-3").getString("fpy_status"));
        assertTrue(run("api kd.eafc.fr.openapi.v2.ThirdPrintTaskApiController.getPrintTaskList {\"userId\":\"1\",\"orgId\":\"100\"}")
                .contains("\"data\":[]"));
    }

    @Test
    void pushPrintTaskStatusUpdatesTaskAndFiles() throws Exception {
        // Pushes status 3 for JOB-1 with a result for one file, b.pdf.
        run("api kd.eafc.fr.openapi.v2.ThirdPrintTaskApiController.pushPrintTaskStatus {\"jobId\":\"JOB-1\",\"status\":\"3\","
                + "\"message\":\"done\",\"files\":[{\"name\":\"b.pdf\",\"status\":\"2\",\"message\":\"缺纸\"}]}");
        DynamicObject job = task("JOB-1");
        // Status 3 sets the message and a process of 100%.
        assertEquals("3|done|100%", job.getString("fpy_status") + "|" + job.getString("fpy_desc") + "|" + job.getString("fpy_process"));
        // Entry 1 is b.pdf and takes the pushed status. Entry 0 was not listed and keeps status 0.
        DynamicObject b = job.getDynamicObjectCollection("entryentity").get(1);
        assertEquals("2|缺纸", b.getString("fpy_filestatus") + "|" + b.getString("fpy_filedesc"));
        assertEquals("0", job.getDynamicObjectCollection("entryentity").get(0).getString("fpy_filestatus"));
        // Status 2 with no files leaves the process at 0%.
        run("api kd.eafc.fr.openapi.v2.ThirdPrintTaskApiController.pushPrintTaskStatus {\"jobId\":\"JOB-2\",\"status\":\"2\",\"files\":[]}");
        assertEquals("0%", task("JOB-2").getString("fpy_process"));
        // An unknown job id still gets status true.
        assertTrue(run("api kd.eafc.fr.openapi.v2.ThirdPrintTaskApiController.pushPrintTaskStatus {\"jobId\":\"NO\",\"status\":\"3\",\"files\":[]}")
                .contains("\"status\":true"));
    }

    private static String viewId(String apiOut) {
        // Takes the text after the 17-character marker "eafcdetailviewId=" up to the next double
        // quote. For example, ...eafcdetailviewId=ab12" gives ab12.
        return apiOut.substring(apiOut.indexOf("eafcdetailviewId=") + 17, apiOut.indexOf("\"", apiOut.indexOf("eafcdetailviewId=")));
    }

    private String cachedBillIds(String apiOut) {
        // The cache key is the constant, an underscore and the view id. The stored JSON's billIds
        // array is serialized again so it can be compared as a string.
        String cached = CacheHelper.get(CacheDbEnum.EAFC, CacheTypeConstant.CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY + "_" + viewId(apiOut));
        return JSON.parseObject(cached).getJSONArray("billIds").toJSONString();
    }

    @Test
    void accessUrlByBillIdsCachesFoundVouchersAndRefusesUnknownIds() throws Exception {
        String ok = run("api kd.eafc.fr.openapi.v2.DetailViewApiController.accessUrlByBillIds {\"businessType\":\"1\",\"billIds\":[\"V-1\",\"V-2\",\"B-1\"]}");
        assertTrue(ok.contains("http://host/ierp?formId=eafc_voucher_details&accountId=a1&userId=1&eafcdetailviewId="), ok);
        // Of the three ids, only voucher pk 501 is cached.
        assertEquals("[\"501\"]", cachedBillIds(ok));
        String fail = run("api kd.eafc.fr.openapi.v2.DetailViewApiController.accessUrlByBillIds {\"businessType\":\"1\",\"billIds\":[\"V-2\",\"X\"]}");
        // A request with the unknown id X fails with errorCode 1002.
        assertTrue(fail.contains("\"errorCode\":\"1002\"") && fail.contains("\"status\":false"), fail);
        assertTrue(run("api kd.eafc.fr.openapi.v2.DetailViewApiController.accessUrlByBillIds {\"businessType\":\"99\",\"billIds\":[\"I-1\"]}")
                .contains("\"status\":true"));
        // another user of the account gets a link of its own, and a bill type (3) finds the bill, not the voucher
        run("context user=2 org=100 account=a1 tenant=t1 path=http://host/ierp");
        // Business type 3 resolves the bill, pk 503, not the voucher.
        String bill = run("api kd.eafc.fr.openapi.v2.DetailViewApiController.accessUrlByBillIds {\"businessType\":\"3\",\"billIds\":[\"B-1\",\"V-1\"]}");
        assertEquals("[\"503\"]", cachedBillIds(bill));
        // The first link's cache entry still holds 501, so the second link did not overwrite it.
        assertEquals("[\"501\"]", cachedBillIds(ok));
    }

    @Test
    void accessUrlByBillIdsPassesItsPermissionFlagsToTheViewer() throws Exception {
        String ok = run("api kd.eafc.fr.openapi.v2.DetailViewApiController.accessUrlByBillIds {\"businessType\":\"1\",\"billIds\":[\"V-601\"],"
                + "\"allowExport\":false,\"allowPrint\":false,\"allowAssociativeQuery\":false}");
        String out = run("open eafc_voucher_details eafcdetailviewId=" + viewId(ok));
        // With both flags false, the export and print buttons are hidden.
        assertTrue(out.contains("setVisible false [eafc_bar_export]") && out.contains("setVisible false [eafc_bar_print, eafc_batch_print]"), out);
        // With the query flag false, viewupper is refused.
        assertTrue(run("op viewupper").contains("无联查权限"));
        ok = run("api kd.eafc.fr.openapi.v2.DetailViewApiController.accessUrlByBillIds {\"businessType\":\"1\",\"billIds\":[\"V-601\"]}");
        out = run("open eafc_voucher_details eafcdetailviewId=" + viewId(ok));
        // Without the flags, export is not hidden.
        assertFalse(out.contains("[eafc_bar_export]"), out);
    }

    @Test
    void watermarkPreviewActionLogsTheUser() throws Exception {
        assertTrue(run("http kd.eafc.fr.action.EafcWaterMaskAttachmentAction.previewCustomInvoke userOptId=u-42").contains("u-42"));
        // With no userOptId, the action answers that there is no parameter.
        assertTrue(run("http kd.eafc.fr.action.EafcWaterMaskAttachmentAction.previewCustomInvoke").contains("no parameter"));
    }
}
