/*
 * Runs the list forms of jobs 27, 32, 33 and 35 from the runner and checks both the printed output
 * and the records left in the shared static Store. Each test clears the Store, loads a JSON
 * fixture from the test resources with load(), and runs a context line and commands through run().
 * It splits the echoed output on a repeated command so each step is checked apart. stored() then
 * reads single records back by primary key to check what an operation wrote or deleted. Job 35 is
 * taken twice: once through the runner, where the open is cancelled, and once by calling the
 * plugin's afterDoOperation directly.
 */
package kd.eafc.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OperationResult;
import kd.bos.runner.Runner;
import kd.bos.standin.data.Store;
import kd.eafc.fr.formplugin.search.ThirdPrintTaskListPlugin;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 27, 32, 33, 35: the list forms, run from the runner (35 behind its licence check). */
class ListJobsTest {

    @BeforeEach
    void clear() {
        // The Store is static, so each test starts from an empty one before loading its own
        // fixture.
        Store.clear();
    }

    private static void load(String name) {
        // The fixtures live under /lists/ on the test classpath; a missing one gives a null
        // stream, and the Scanner constructor then throws a NullPointerException.
        InputStream in = ListJobsTest.class.getResourceAsStream("/lists/" + name);
        // The \A delimiter matches only the start of input, so next() returns the whole resource
        // as one string.
        Store.load(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /**
     * A new Runner for each script, so no open form carries over from an earlier script; the
     * context line always runs first.
     */
    private static String run(String context, String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Runner runner = new Runner(new PrintStream(out, true, "UTF-8"));
        runner.runLine(context);
        for (String line : lines) {
            runner.runLine(line);
        }
        return out.toString("UTF-8");
    }

    private static DynamicObject stored(String entity, long id) {
        // Matches the primary key against id boxed as a Long and returns null when no record
        // matches, which the job 33 test relies on to see a deleted box.
        return Store.all(entity).stream().filter(o -> Long.valueOf(id).equals(o.getPkValue())).findFirst().orElse(null);
    }

    @Test
    void job27VoucherRetrievalList(@TempDir Path files) throws Exception {
        System.setProperty("standin.files", files.toString());
        // Stores a small file at /eafc/v11.txt in the attachment service before the script's
        // export item runs.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("v11.txt", "/eafc/v11.txt",
            new ByteArrayInputStream("v11".getBytes(StandardCharsets.UTF_8))));
        load("j27.json");
        // Order of steps: item eafc_baritemap2 then a query, item eafc_baritemap3 then a query,
        // then select rows 1 and 2, open them with eafc_baritemap, link row 2's voucher number,
        // and finally export with eafc_output_file.
        String out = run("context user=1 org=100", "open eafc_fr_voucher_list", "item eafc_baritemap2", "query",
            "item eafc_baritemap3", "query", "select 1,2", "item eafc_baritemap", "link eafc_vouchernum 2", "item eafc_output_file");
        // steps[0] holds the open and eafc_baritemap2 output, steps[1] the first query and
        // eafc_baritemap3, and steps[2] the second query and every later step.
        String[] steps = out.split("> query\n");
        assertTrue(steps[0].contains("list: 2 rows") && steps[0].contains("row 1: id=11 | eafc_vouchernum=0001 | eafc_voucher_type=记 | eafc_period=2024-03 |"), out);
        assertFalse(steps[0].contains("id=13") || steps[0].contains("库存现金"), out);
        assertTrue(steps[1].contains("list: 3 rows") && steps[1].contains("row 2: id=11") && steps[1].contains("eafc_account_name=应付账款"), out);
        assertFalse(steps[2].contains("库存现金"), out);
        // With rows 1 and 2 selected, eafc_baritemap passes both voucher ids as strings; the link
        // on row 2 that follows passes only 12.
        assertTrue(out.contains("showForm eafc_voucher_details MainNewTabPage params={\"voucherId\":[\"11\",\"12\"]}"), out);
        assertTrue(out.contains("showForm eafc_voucher_details MainNewTabPage params={\"voucherId\":[\"12\"]}"), out);
        assertTrue(out.contains("success: 下载任务创建成功，用户可进入档案管理-下载管理下可查看"), out);
        // The export writes one download record, with status "2", a name prefixed 凭证导出_ and a URL
        // ending in .zip.
        DynamicObject download = Store.all("eafc_download_mag").get(0);
        assertEquals("2", download.getString("eafc_taskstatus"), out);
        assertTrue(download.getString("eafc_name").startsWith("凭证导出_") && download.getString("eafc_downloadurl").endsWith(".zip"));
        System.clearProperty("standin.files");

        // The Store is not cleared here, so the j27 records stay, and 101 id-less archived
        // vouchers and the unified_access_switch record are added on top. Arrays.stream(new
        // int[101]) only supplies the 101 elements to map.
        Store.load("{\"eafc_global_params\":[{\"id\":1,\"eafc_configkey\":\"unified_access_switch\",\"eafc_configvalue\":\"1\"}],\"eafc_voucher\":["
            + Arrays.stream(new int[101]).mapToObj(i -> "{\"eafc_data_stauts\":\"5\",\"eafc_period\":\"2024-06-01\"}").collect(Collectors.joining(",")) + "]}");
        out = run("context user=1 org=100", "open eafc_fr_voucher_list", "link eafc_vouchernum 1", "select all", "item eafc_baritemap");
        // With these records loaded, the link on row 1 opens eafc_voucher_view, where the first
        // script opened eafc_voucher_details.
        assertTrue(out.contains("showForm eafc_voucher_view MainNewTabPage params={\"voucherId\":[\"11\"]}"), out);
        assertTrue(out.contains("tip: 一次勾选不能超过10条数据"), out);

        // Selection mode: parentViewId and selectdata make the list show one row, and
        // eafc_select_ok hands the chosen id back to the parent form.
        out = run("context user=1 org=100", "open eafc_fr_voucher_list parentViewId=\"p\" selectdata=\"1\" orgId=100", "select 1", "item eafc_select_ok");
        assertTrue(out.contains("list: 1 rows") && out.contains("returnDataToParent [11]"), out);
    }

    @Test
    void job32ArchivedDocumentSearch() throws Exception {
        load("j32.json");
        // Opens document details for row 1, then row 2, then row 2's shelf location, and finally
        // appraises rows 1 and 2 together.
        String out = run("context user=1 org=100", "open eafc_fr_file_list", "link eafc_file_code 1", "link eafc_file_code 2",
            "link eafc_shelf_location_obj_name 2", "select 1,2", "item eafc_appraise_but");
        // The fixture has more files than the five listed: ids 23 and 24 must stay out of the
        // list.
        assertTrue(out.contains("list: 5 rows") && !out.contains("id=23") && !out.contains("id=24"), out);
        assertTrue(out.contains("row 2: id=22 | eafc_file_code=F22 |") && out.contains("eafc_shelf_location_obj_name=A区1架1层"), out);
        assertTrue(out.contains("showForm eafc_voucher_details MainNewTabPage params={\"voucherId\":[21]}"), out);
        assertTrue(out.contains("caption=查看详情 params={\"rowId\":22}"), out);
        assertTrue(out.contains("showForm bos_list MainNewTabPage caption=位置树管理"), out);
        assertTrue(out.contains("showForm eafc_appraise_info NewWindow params={\"additems\":[21,22],\"eafc_dimension\":\"2\"}"), out);

        // Three opens with different params in one runner: CUS_USE_ORGS limits the list to org
        // 200, isStorageOut="2" filters by storage state, and FileListMode with archiveBoxId hides
        // the filter and toolbar and shows only that box's file.
        out = run("context user=1 org=100", "open eafc_fr_file_list CUS_USE_ORGS=[200]", "open eafc_fr_file_list isStorageOut=\"2\"",
            "open eafc_fr_file_list menu=\"FileListMode\" archiveBoxId=31");
        String[] opens = out.split("> open ");
        assertTrue(opens[1].contains("list: 1 rows") && opens[1].contains("row 1: id=25 |"), out);
        assertTrue(opens[2].contains("list: 1 rows") && opens[2].contains("row 1: id=22 |"), out);
        assertTrue(opens[3].contains("setVisible false [filtercontainerap, toolbarap]") && opens[3].contains("list: 1 rows")
            && opens[3].contains("row 1: id=26 |"), out);
    }

    @Test
    void job33TakeFilesOutOfBox() throws Exception {
        load("j33.json");
        // The box-content list is opened as a child of the open box form, so its results are
        // printed under that parent.
        String box = "child eafc_fr_box_file_list menu=\"FileListMode\" archiveBoxId=";
        // A user whose permitted orgs are only 200 sees nothing in box 41.
        String out = run("context user=33 org=100 perm-orgs=200", "open eafc_voucher_soft_box", box + 41);
        assertTrue(out.contains("list: 0 rows"), out);
        // the box content's own permission item decides the organisations
        out = run("context user=34 org=100 perm-orgs=100 perm=eafc_store/eafc_base_bill/47150e89000000ac:200", "open eafc_voucher_soft_box", box + 41);
        assertTrue(out.contains("list: 0 rows"), out);
        // opened on its own, not from a box, the list shows the archive files
        out = run("context user=33 org=100", "open eafc_fr_box_file_list");
        assertTrue(out.contains("list: 6 rows") && !out.contains("error"), out);

        // The first eafc_apart_file with nothing selected only tips; after rows 1 and 3 are
        // selected it asks for confirmation, removes the files, and close followed by show prints
        // the parent box with its counts.
        out = run("context user=33 org=100 perm-orgs=100", "open eafc_voucher_soft_box", box + 41, "item eafc_apart_file",
            "select 1,3", "item eafc_apart_file", "confirm yes", "close", "show");
        assertTrue(out.contains("list: 3 rows") && out.contains("row 1: id=53 |") && out.contains("tip: 请选择一条数据!"), out);
        assertTrue(out.contains("confirm: 此操作会将文件移出盒子,确定要执行吗？") && out.contains("success: 操作成功"), out);
        // Box 41 held three files and two are taken out, so its bill count drops to 1.
        assertTrue(out.contains("eafc_billcount = 1\n") && out.contains("eafc_book = 7\n"), out);
        // A file taken out of a box has its box id set to 0, its box number set to "", its box
        // status set to "1", and its box user and box date set to null.
        DynamicObject left = stored("eafc_base_bill", 53);
        assertEquals(0L, left.getLong("eafc_box"));
        assertEquals("", left.getString("eafc_box_no"));
        assertEquals("1", left.getString("eafc_box_status"));
        assertNull(left.get("fpy_box_user"));
        assertNull(left.get("fpy_box_date"));
        assertEquals(41L, stored("eafc_base_bill", 52).getLong("eafc_box"));
        assertEquals(1, stored("eafc_voucher_soft_box", 41).getInt("eafc_billcount"));

        // Taking out the last file, id 52, deletes box 41 entirely, returns true to the parent,
        // and closes the box form.
        out = run("context user=33 org=100 perm-orgs=100", "open eafc_voucher_soft_box", box + 41, "select 1", "item eafc_apart_file", "confirm yes");
        assertTrue(out.contains("并自动解绑盒号") && out.contains("[eafc_voucher_soft_box] returnDataToParent true")
            && out.contains("[eafc_voucher_soft_box] close"), out);
        assertNull(stored("eafc_voucher_soft_box", 41));
        assertEquals(0L, stored("eafc_base_bill", 52).getLong("eafc_box"));

        // Boxes 42, 43 and 44 each refuse with their own tip, in the order of this array, before
        // any confirmation is asked.
        String[] refusals = {"该盒子已出库，不允许拆件", "该盒子已上架，不允许拆件", "存在文件已出库，不允许拆件"};
        for (int i = 0; i < refusals.length; i++) {
            out = run("context user=33 org=100 perm-orgs=100", "open eafc_voucher_soft_box", box + (42 + i), "select 1", "item eafc_apart_file");
            assertTrue(out.contains("tip: " + refusals[i]) && !out.contains("confirm:"), out);
        }
    }

    @Test
    void job35ReprintBehindLicenceCheck() throws Exception {
        load("j35.json");
        // Opening the task list is cancelled by the licence check, so no list is printed.
        String out = run("context user=1 org=100", "open fpy_third_print_task_manage");
        assertTrue(out.contains("open cancelled: 产品[eafc]未获得许可"), out);
        assertFalse(out.contains("list:"), out);

        // behind the check: the platform calls afterDoOperation once the operation has succeeded
        ThirdPrintTaskListPlugin plugin = new ThirdPrintTaskListPlugin();
        // Called directly with the ids the operation succeeded on: reprint for tasks 61 and 62,
        // and delete for task 63.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(plugin, "reprint", new OperationResult(Arrays.asList(61L, 62L))));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(plugin, "delete", new OperationResult(Arrays.asList(63L))));
        // Reprint resets each task to status "0", progress "0%" and an empty description, and
        // resets every entry row's file status and description too.
        for (long id : new long[] {61, 62}) {
            DynamicObject task = stored("fpy_third_print_task", id);
            assertEquals("0", task.getString("fpy_status"));
            assertEquals("0%", task.getString("fpy_process"));
            assertEquals("", task.getString("fpy_desc"));
            List<DynamicObject> rows = task.getDynamicObjectCollection("entryentity");
            assertFalse(rows.isEmpty());
            for (DynamicObject row : rows) {
                assertEquals("0", row.getString("fpy_filestatus"));
                assertEquals("", row.getString("fpy_filedesc"));
            }
        }
        // The delete operation leaves task 63 as the fixture had it, still status "3" with entry
        // description "ok".
        DynamicObject other = stored("fpy_third_print_task", 63);
        assertEquals("3", other.getString("fpy_status"));
        assertEquals("ok", other.getDynamicObjectCollection("entryentity").get(0).getString("fpy_filedesc"));
    }
}
