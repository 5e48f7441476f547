/*
 * Drives the reports that join archives with their relations and vouchers through one Runner per
 * test, whose output buffer is kept for the whole test. load() refills the Store from
 * /report/archives.json and runs the context line once. run() empties the buffer before each
 * batch, so each call returns only that batch's output, while the runner keeps its current form
 * between batches. Splitting a batch on "\n> " leaves cmd[i] holding the echo and output of the
 * i-th line passed. openFromPilot opens a report under a parent form through FormCommands, so the
 * next run("query") queries that report.
 */
package kd.eafc.fr.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.runner.FormCommands;
import kd.bos.runner.Runner;
import kd.bos.standin.data.Store;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Jobs 1, 2, 4, 5, 19 (and 20 for them): the reports that join archives with their relations and vouchers. */
class ArchiveJoinReportsTest {

    /**
     * Shared by the runner's PrintStream and by run(), which resets it; it is final so the stream
     * always writes into the same buffer.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Runner runner;

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        try (InputStream in = getClass().getResourceAsStream("/report/archives.json")) {
            Store.load(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        runner = new Runner(new PrintStream(out, true, "UTF-8"));
        // The context is set only here, so every later batch in a test runs as user 5 in org 100.
        runner.runLine("context user=5 org=100");
    }

    private String run(String... lines) throws Exception {
        // Drops output from load() and earlier batches, so the split indices in each test start at
        // its first command.
        out.reset();
        for (String line : lines) {
            runner.runLine(line);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Opens a report as the child of the pilot view (联查过账附件) with the pilot's params. */
    private void openFromPilot(String formId, String invoiceType) {
        // The pilot form is opened first, with no parent, and the view it returns becomes the
        // parent of the report.
        FormShowParameter pilot = new FormShowParameter();
        pilot.setFormId("eafc_voucher_pilot_view");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // The report receives org 200, book type 2 and period 2024-04 as custom params, plus an
        // invoice type that may be null.
        p.setCustomParam("orgId", 200L);
        p.setCustomParam("bookTypeId", 2L);
        p.setCustomParam("periodStr", "2024-04");
        p.setCustomParam("invoiceType", invoiceType);
        FormCommands.open(p, FormCommands.open(pilot, null));
    }

    @Test
    void job1BillReport() throws Exception {
        // cmd[1] is a bare query, cmd[2] shows the voucher columns, cmd[3] and cmd[4] filter by
        // archive type and period, cmd[5] and cmd[6] follow links on row 1, and cmd[7] hides the
        // voucher columns again.
        String out = run("open eafc_fr_bill_report", "query", "item eafc_show_otherinfo", "query eafc_archive_type=2",
            "query eafc_period_v=2024-05-01..2024-06-01", "link eafc_billno_b 1", "link eafc_file_code_b 1", "item eafc_hide_otherinfo");
        String[] cmd = out.split("\n> ");
        // Opening the report prints the bill-name filter choices, with an unrestricted first
        // entry.
        assertTrue(cmd[0].contains("filter eafc_billname items=[:不限,报销单:报销单,付款单:付款单,差旅单:差旅单]"), out);
        assertTrue(cmd[1].contains("query: 3 rows") && !cmd[1].contains("FK-3") && !cmd[1].contains("eafc_vnamenum_v"), out);
        // eafc_show_otherinfo re-runs the query with the voucher columns added, and an unshelved
        // archive prints an empty shelf location.
        assertTrue(cmd[2].contains("eafc_billno_b=BX-1 | eafc_period_b=2024-03-01 | eafc_file_code_b=F1 | eafc_archive_type=2 | "
            + "eafc_shelf_location_obj_b= | eafc_vnamenum_v=记001 | eafc_archivenum_v=PZ-1 | eafc_period_new_v=2024-03"), out);
        assertTrue(cmd[3].contains("query: 1 rows") && cmd[3].contains("BX-1"), out);
        assertTrue(cmd[4].contains("query: 1 rows") && cmd[4].contains("FK-2"), out);
        assertTrue(cmd[5].contains("showForm eafc_voucher_details MainNewTabPage params={\"voucherId\":[2]}")
            && cmd[6].contains("params={\"voucherId\":[2]}"), out);
        assertTrue(cmd[7].contains("query: 1 rows") && !cmd[7].contains("eafc_vnamenum_v"), out);
    }

    @Test
    void job1BillReportV2() throws Exception {
        // The first three queries are each refused with a tip: no org, then no book type, then a
        // minimum amount of 9 above a maximum of 3.
        String out = run("open eafc_fr_bill_report_v2", "query", "query org_cf=100", "query org_cf=100 eafc_book_type_cf=1 eafc_amount_min_cf=9 eafc_amount_max_cf=3",
            "query org_cf=100 eafc_book_type_cf=1", "query org_cf=100 eafc_book_type_cf=1 eafc_billname_cf=报销",
            "query org_cf=100 eafc_book_type_cf=1 eafc_amount_min_cf=60 eafc_amount_max_cf=100",
            "query org_cf=100 eafc_book_type_cf=1 eafc_amount_min_cf=1 eafc_amount_max_cf=60");
        String[] cmd = out.split("\n> ");
        assertTrue(cmd[1].contains("tip: 请选择业务组织。") && cmd[2].contains("tip: 请选择账簿类型。") && cmd[3].contains("tip: 最小金额不能大于最大金额。"), out);
        assertTrue(cmd[4].contains("query: 2 rows") && cmd[4].contains("eafc_billno=BX-1") && cmd[4].contains("eafc_vnamenum=记001"), out);
        assertTrue(cmd[5].contains("query: 1 rows") && cmd[5].contains("BX-1"), out);
        // A range of 60 to 100 keeps only BX-1, and 1 to 60 keeps only CL-4.
        assertTrue(cmd[6].contains("query: 1 rows") && cmd[6].contains("BX-1"), out);
        assertTrue(cmd[7].contains("query: 1 rows") && cmd[7].contains("CL-4"), out);
    }

    @Test
    void job2VoucherReport() throws Exception {
        // cmd[3] shows entry detail on the fast-searched result, cmd[4] tries to export with
        // nothing ticked, cmd[5] to cmd[7] re-query, select row 1 and view its items, and cmd[8]
        // exports the selection.
        String out = run("open eafc_fr_voucher_report", "query", "query fast=工资", "item eafc_show_detail", "item eafc_output_file",
            "query", "select 1", "op viewitem", "item eafc_output_file");
        String[] cmd = out.split("\n> ");
        assertTrue(cmd[1].contains("query: 2 rows") && !cmd[1].contains("003") && cmd[1].contains("eafc_period_c=2024-03 | eafc_voucher_type_c=记 | eafc_vouchernum_c=001"), out);
        assertTrue(cmd[2].contains("query: 1 rows") && cmd[2].contains("eafc_vouchernum_c=002"), out);
        assertTrue(cmd[3].contains("query: 1 rows") && cmd[3].contains("eafc_abstract_i=工资 | eafc_debit_i=30"), out);
        assertTrue(cmd[4].contains("tip: 请勾选要下载的数据"), out);
        assertTrue(cmd[5].contains("query: 3 rows") && cmd[7].contains("showForm eafc_fr_viewitem Modal params={\"voucherId\":11}"), out);
        assertTrue(cmd[8].contains("success: 下载任务创建成功，用户可进入档案管理-下载管理下可查看"), out);
        // One download record, with status "2", is left by the successful export.
        assertEquals(1, Store.all("eafc_download_mag").size());
        assertEquals("2", Store.all("eafc_download_mag").get(0).getString("eafc_taskstatus"));
        // The query resets the selection, so viewitem with no row selected opens nothing and
        // prints no error.
        String noRow = run("query", "op viewitem");
        assertTrue(noRow.contains("query: 3 rows") && !noRow.contains("error") && !noRow.contains("showForm"), noRow);
    }

    @Test
    void job4BankReport() throws Exception {
        String out = run("open eafc_bank_search", "query", "item eafc_show_otherinfo", "query eafc_period=2024-04-01..2024-05-01",
            "link eafc_tradeid_c 1", "link eafc_vnamenum_v 1");
        String[] cmd = out.split("\n> ");
        // Three bank records are loaded but T3 is left out, and the voucher columns appear only
        // after eafc_show_otherinfo.
        assertTrue(cmd[1].contains("query: 2 rows") && !cmd[1].contains("T3") && !cmd[1].contains("eafc_vnamenum_v"), out);
        assertTrue(cmd[2].contains("eafc_tradeid_c=T1 |") && cmd[2].contains("eafc_vnamenum_v=记001 | eafc_archivenum_v=PZ-1"), out);
        assertTrue(cmd[3].contains("query: 1 rows") && cmd[3].contains("eafc_tradeid_c=T2"), out);
        // The trade-id link opens voucher id 32 and the voucher-number link opens id 12.
        assertTrue(cmd[4].contains("params={\"voucherId\":[32]}") && cmd[5].contains("params={\"voucherId\":[12]}"), out);
        run("op showvoucher", "op exportexcel");
        // After showvoucher the report's query param carries isShowVoucher=1; the exportexcel
        // output is not checked.
        assertEquals(1, ((ReportView) FormCommands.current()).getQueryParam().getCustomParam().get("isShowVoucher"));
        // Adds bank receipt 32 at org 200 and book type 2 before the report is opened from the
        // pilot, whose query then returns only T2.
        Store.load("{\"eafc_bank_receipt\":[{\"id\":32,\"eafc_data_stauts\":\"5\",\"eafc_tradeid\":\"T2\",\"eafc_uniqueid\":\"B2\",\"org\":200,\"eafc_book_type\":2}]}");
        openFromPilot("eafc_bank_search_view", null);
        String pilot = run("query");
        assertTrue(pilot.contains("query: 1 rows") && pilot.contains("eafc_tradeid_c=T2"), pilot);
    }

    @Test
    void job5InvoiceReport() throws Exception {
        // cmd[1] queries, cmd[2] shows bill and voucher columns, cmd[3] and cmd[4] filter by book
        // type and period, cmd[5] and cmd[6] follow row 1's links, and cmd[7] to cmd[9] re-query,
        // select rows 1 and 2, and batch-view them.
        String out = run("open eafc_fr_invoice_report", "query", "item show_otherinfo", "query com_eafc_book_type=2",
            "query com_eafc_period=2024-03-01..2024-04-01", "link eafc_view_item_c 1", "link serial_no_c 1", "query", "select 1,2", "item eafc_batch_view");
        String[] cmd = out.split("\n> ");
        assertTrue(cmd[1].contains("query: 2 rows") && !cmd[1].contains("S3"), out);
        // S1 is joined to two vouchers and prints one row per voucher; the one with no bill prints
        // "-" for the bill number.
        assertTrue(cmd[2].contains("serial_no_c=S1 |") && cmd[2].contains("eafc_billno_b=BX-1 | eafc_vnamenum_v=记001 | eafc_archivenum_v=PZ-1")
            && cmd[2].contains("eafc_billno_b=- | eafc_vnamenum_v=记002 | eafc_archivenum_v=PZ-2"), out);
        assertTrue(cmd[3].contains("query: 1 rows") && cmd[3].contains("serial_no_c=S2"), out);
        assertTrue(cmd[4].contains("query: 1 rows") && cmd[4].contains("serial_no_c=S1"), out);
        assertTrue(cmd[5].contains("showForm eafc_invoice_detail_zzs Modal params={\"serialNo\":\"S1\",\"invoiceType\":\"1\"}"), out);
        assertTrue(cmd[6].contains("params={\"voucherId\":[61],\"sourceType\":\"3\"}"), out);
        assertTrue(cmd[9].contains("params={\"voucherId\":[61,62],\"sourceType\":\"3\"}"), out);
        // With this org record loaded, the F7 on com_eafc_org offers org 200 by its name.
        Store.load("{\"eafc_arc_org\":[{\"id\":1,\"eafc_orgfield\":200}]}");
        assertTrue(run("f7 com_eafc_org").contains("f7 com_eafc_org: 200:分部\n"));
        String fast = run("query fast=销售");
        assertTrue(fast.contains("query: 1 rows") && fast.contains("serial_no_c=S2"), fast);
        // Adds invoice S4 linked through bill 4 to voucher 12; a June period query still finds no
        // rows.
        Store.load("{\"eafc_invoice\":[{\"id\":64,\"eafc_data_stauts\":\"5\",\"serial_no\":\"S4\"}],\"eafc_bill_invoice\":[{\"id\":72,\"eafc_billid\":4,"
            + "\"eafc_invoiceid\":64}],\"eafc_voucher_bill\":[{\"id\":22,\"eafc_voucher_no\":\"V2\",\"eafc_bill_no\":\"U4\",\"eafc_voucherid\":12,\"eafc_billid\":4}]}");
        String june = run("query com_eafc_period=2024-06-01..2024-07-01");
        assertTrue(june.contains("query: 0 rows"), june);
        // Opened from the pilot with invoice type 28, the report lists only S2.
        openFromPilot("eafc_fr_invoice_report_view", "28");
        String pilot = run("query");
        assertTrue(pilot.contains("query: 1 rows") && pilot.contains("serial_no_c=S2"), pilot);
    }

    @Test
    void job19CustomBusinessTypeReport() throws Exception {
        // cmd[1] is show, cmd[2] a query, cmd[3] adds voucher columns, cmd[4] is a fast search,
        // cmd[5] to cmd[7] link, select and batch-view row 1, and cmd[8] and cmd[9] filter by
        // period and by fast search.
        String out = run("open eafc_fr_cus_contract_report", "show", "query", "item eafc_show_otherinfo", "query fast=销售",
            "link eafc_billno_b 1", "select 1", "item eafc_batch_view", "query eafc_period_v=2024-03-01..2024-04-01", "query fast=HT-A1");
        String[] cmd = out.split("\n> ");
        assertTrue(cmd[1].contains("caption=合同检索"), out);
        assertTrue(cmd[2].contains("query: 2 rows") && !cmd[2].contains("HT-3") && !cmd[2].contains("eafc_vnamenum_v"), out);
        assertTrue(cmd[3].contains("eafc_billno_b=HT-1 | eafc_amount_b=1000 | eafc_vnamenum_v=记001 | eafc_archivenum_v=PZ-1"), out);
        assertTrue(cmd[4].contains("query: 1 rows") && cmd[4].contains("HT-2"), out);
        assertTrue(cmd[5].contains("caption=查看单据 params={\"rowId\":52}"), out);
        // The batch view passes the business-type settings as a JSON string whose formId is
        // eafc_cus_contract.
        assertTrue(cmd[7].contains("params={\"voucherId\":[52],\"CUS_TYPE_BUSINESS_DTO\":\"{\\\"formId\\\":\\\"eafc_cus_contract\\\""), out);
        assertTrue(cmd[8].contains("query: 1 rows") && cmd[8].contains("HT-1") && cmd[9].contains("query: 1 rows") && cmd[9].contains("HT-1"), out);
        // With the Store emptied, the report finds no configuration for its classification, and
        // the open is cancelled.
        Store.clear();
        assertTrue(run("open eafc_fr_cus_contract_report").contains("open cancelled: 分类配置找不到当前分类对应报表,请进入配置"));
    }

    @ParameterizedTest
    @CsvSource({"eafc_fr_bill_report, 2", "eafc_fr_voucher_report, 11", "eafc_bank_search, 32", "eafc_fr_invoice_report, 61",
        "eafc_fr_cus_contract_report, 52"})
    void job20SelectionMode(String form, String id) throws Exception {
        // Each form is opened in selection mode and sorted descending on its own key column,
        // picked from the form name in this order: invoice, bank, voucher, and otherwise
        // eafc_billno_b. The first row's id, from the CSV, is what goes back to the parent.
        String out = run("open " + form + " parentViewId=p1 selectdata=1 arcOrgId=100", "query sort=" + (form.contains("invoice")
            ? "serial_no_c" : form.contains("bank") ? "eafc_tradeid_c" : form.contains("voucher") ? "eafc_vouchernum_c" : "eafc_billno_b") + ":desc",
            "select 1", "item eafc_select_ok");
        assertTrue(out.contains("setVisible true [eafc_select_ok]"), out);
        assertTrue(out.contains("returnDataToParent [" + id + "]") && out.contains("] close"), out);
        assertFalse(out.contains("error"), out);
    }
}
