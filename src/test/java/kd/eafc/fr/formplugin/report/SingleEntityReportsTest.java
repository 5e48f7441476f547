/*
 * Checks the single-entity archive retrieval reports from runner scripts passed to Scripts.run
 * with no context line. The parameterized job test loads three records of one entity with load()
 * and runs the same steps on each report: query all, by org, by fast search, by descending sort,
 * then an optional detail link and detail toggle. It splits the output on "> query" to check each
 * query. Separate tests cover period formatting in the period reports, the ledger's detail links
 * and toolbar items, and selection mode.
 */
package kd.eafc.fr.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import kd.bos.standin.data.Store;
import kd.eafc.fr.Scripts;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Jobs 7-18 and 20: the single-entity archive retrieval reports, run from the runner. */
class SingleEntityReportsTest {

    @BeforeEach
    void clear() {
        // The Store is static, so each test starts empty.
        Store.clear();
    }

    private static String run(String... lines) throws Exception {
        // A null context makes Scripts.run skip the context line.
        return Scripts.run(null, lines);
    }

    /** Three records of the entity: two archived (ids 1, 2), one not (id 3). */
    private static void load(String entity, String extra) {
        // The bos_org records give org_c its names, and extra is pasted inside each record object,
        // so it must be empty or start with a comma.
        Store.load("{\"bos_org\":[{\"id\":100,\"name\":\"总部\"},{\"id\":200,\"name\":\"分部\"}],\"" + entity + "\":["
            + "{\"id\":1,\"eafc_data_stauts\":\"5\",\"eafc_period\":\"2024-03-01\",\"eafc_archivenum\":\"A-1\",\"org\":100" + extra + "},"
            + "{\"id\":2,\"eafc_data_stauts\":\"5\",\"eafc_period\":\"2024-09-01\",\"eafc_archivenum\":\"A-2\",\"org\":200" + extra + "},"
            + "{\"id\":3,\"eafc_data_stauts\":\"1\",\"eafc_period\":\"2024-04-01\",\"eafc_archivenum\":\"A-3\",\"org\":100" + extra + "}]}");
    }

    @ParameterizedTest
    @CsvSource({
        "7, eafc_fr_ledger_report, eafc_ledger, eafc_period_c, 2024-03",
        "8, eafc_fr_subledger_report, eafc_subledger, eafc_period_c, 2024-03",
        "9, eafc_fr_journal_cash_report, eafc_journal_cash, eafc_archivenum_c, 2024-03",
        "10, eafc_fr_journal_deposit_report, eafc_journal_deposit, eafc_archivenum_c, 2024-03",
        "11, eafc_fr_tax_report, eafc_tax_declaration, eafc_period_c, 2024-03",
        "12, eafc_fr_assetscard_report, eafc_assetscard, eafc_assetscard_code_c, 2024-03",
        "13, eafc_fr_assetscard_list_report, fpy_assetscard_list, eafc_archivenum_c, 2024-03",
        "14, eafc_fr_deliver_list_report, fpy_deliver_list, eafc_period_c, 2024-03",
        "15, eafc_fr_destroy_list_report, fpy_destroy_list, eafc_period_c, 2024-03",
        "16, eafc_fr_archived_list_report, fpy_archived_list, eafc_period_c, 2024-03",
        "18, eafc_fr_bank_reconciliation_report, eafc_bank_reconciliatio, , 2024-03-01"})
    void job(int job, String form, String entity, String detailColumn, String period) throws Exception {
        // Job 12 gets an asset card code, jobs 7 and 8 get an entry row with an abstract, and all
        // other jobs get no extra fields.
        load(entity, job == 12 ? ",\"eafc_assetscard_code\":\"K\"" : job < 9 ? ",\"eafc_entryentity\":[{\"eafc_abstract\":\"期初\"}]" : "");
        // Job 18's detail column is empty in the CSV, which CsvSource turns into null; it and jobs
        // 9 and above then run "#" in place of the link or item step.
        String out = run("open " + form, "query", "query org=100", "query fast=A-2", "query sort=eafc_archivenum_c:desc",
            detailColumn == null ? "#" : "link " + detailColumn + " 1", job < 9 ? "item eafc_show_detail" : "#");
        // Only jobs 7 and 8 print entry columns, which appear after eafc_show_detail on row A-1.
        assertTrue(job > 8 ? !out.contains("eafc_abstract_i") : out.contains("A-1 | eafc_file_code_c= | org_c=总部 | eafc_shelf_location_obj_c= | eafc_abstract_i=期初"), out);
        // The split also cuts at "> query org=...", so q[1] to q[4] are the four queries in order,
        // and q[4] also holds the link and item output.
        String[] q = out.split("> query");
        // Only ids 1 and 2, with status "5", are listed. Periods print as year and month, except
        // in job 18, which keeps the full date 2024-03-01 as the CSV gives it.
        assertTrue(q[1].contains("query: 2 rows") && q[1].contains("row 1: ") && q[1].contains("eafc_period_c=" + period + " | eafc_archivenum_c=A-1"), out);
        assertFalse(q[1].contains("A-3"), out);
        assertTrue(q[2].contains("query: 1 rows") && q[2].contains("A-1 |"), out);
        assertTrue(q[3].contains("query: 1 rows") && q[3].contains("A-2 |"), out);
        // Descending sort on the archive number puts A-2, period 2024-09, above A-1.
        assertTrue(q[4].contains("eafc_period_c=" + (job == 18 ? "2024-09-01" : "2024-09") + " | eafc_archivenum_c=A-2")
            && q[4].indexOf("A-2 |") < q[4].indexOf("A-1 |"), out);
        // After that sort, the link on row 1 opens record 2, so the rowId is 2.
        assertTrue(detailColumn == null || q[4].contains("showForm eafc_fr_search_byfile MainNewTabPage caption=查看详情 params={\"rowId\":2}"), out);
    }

    @Test
    void job17PeriodReportsFormatTheirPeriods() throws Exception {
        // Month record 2 has status "9" and is not listed. The half-year records carry no period
        // or type, so those columns print empty.
        Store.load("{\"eafc_report_month\":[{\"id\":1,\"eafc_data_stauts\":\"5\",\"eafc_period\":\"2024-03-01\",\"eafc_month\":3,\"eafc_type\":\"利润表\"},"
            + "{\"id\":2,\"eafc_data_stauts\":\"9\",\"eafc_period\":\"2024-04-01\",\"eafc_month\":4}],"
            + "\"eafc_report_quarter\":[{\"id\":3,\"eafc_data_stauts\":\"5\",\"eafc_period\":\"2024-03-01\",\"eafc_quarter\":\"1\"}],"
            + "\"eafc_report_half_year\":[{\"id\":4,\"eafc_data_stauts\":\"5\",\"eafc_half_year\":3},{\"id\":5,\"eafc_data_stauts\":\"5\",\"eafc_half_year\":9}],"
            + "\"eafc_report_year\":[{\"id\":6,\"eafc_data_stauts\":\"5\",\"eafc_year\":2024}]}");
        String out = run("open eafc_fr_month_report", "query", "open eafc_fr_quarter_report", "query", "open eafc_fr_half_year_report",
            "query sort=eafc_half_year_c:desc", "open eafc_fr_year_report", "query", "link eafc_type_c 1");
        // Month periods print as 2024年03月 and the month as 3月; the quarter value "1" prints as
        // 第一季度.
        assertTrue(out.contains("query: 1 rows\n  [eafc_fr_month_report]   row 1: eafc_type_c=利润表 | eafc_period_c=2024年03月 |")
            && out.contains("eafc_month_c=3月"), out);
        assertTrue(out.contains("eafc_quarter_c=第一季度"), out);
        // Sorted descending on the half-year column, 下半年 prints before 上半年.
        assertTrue(out.contains("row 1: eafc_type_c= | eafc_period_c= |") && out.indexOf("eafc_half_year_c=下半年") < out.indexOf("eafc_half_year_c=上半年"), out);
        assertTrue(out.contains("eafc_year_c=2024年") && out.contains("params={\"rowId\":6}"), out);
    }

    @Test
    void ledgerDetailLinksAndToolbar() throws Exception {
        // Each ledger record gets two entry rows, so with only A-1 queried the detail view prints
        // two rows.
        load("eafc_ledger", ",\"eafc_entryentity\":[{\"eafc_abstract\":\"期初\",\"eafc_debit\":10},{\"eafc_abstract\":\"本期\",\"eafc_debit\":20}]");
        // Base bill 1 is given shelf location 7 and record 2 has none, so the three links at the
        // end cover both cases.
        Store.load("{\"eafc_shelf_location\":[{\"id\":7,\"name\":\"A架\"}],\"eafc_base_bill\":[{\"id\":1,\"eafc_shelf_location_obj\":7}]}");
        String out = run("open eafc_fr_ledger_report", "query eafc_archivenum_c=A-1", "item eafc_show_detail", "item eafc_hide_detail",
            "query", "item eafc_batch_view", "select 1,2", "item eafc_batch_view", "item selectall_cancel", "item selectall",
            "link eafc_file_code_c 2", "link eafc_shelf_location_obj_c 2", "link eafc_shelf_location_obj_c 1");
        // items[i] holds the output from the i-th item command up to the next one; items[2]
        // therefore also holds the bare query that follows eafc_hide_detail.
        String[] items = out.split("> item ");
        assertTrue(items[1].contains("query: 2 rows") && items[1].contains("eafc_abstract_i=期初 | eafc_debit_i=10")
            && items[1].contains("eafc_abstract_i=本期 | eafc_debit_i=20"), out);
        assertTrue(items[2].contains("query: 1 rows") && !items[2].contains("eafc_abstract_i"), out);
        // Batch view with nothing ticked only tips; after select 1,2 it opens both ids.
        assertTrue(items[3].contains("tip: 请勾选要调阅的数据"), out);
        assertTrue(items[4].contains("showForm eafc_voucher_details MainNewTabPage params={\"voucherId\":[1,2]}"), out);
        // selectall_cancel prints clearEntryState, and selectall selects rows 1 and 2.
        assertTrue(items[5].contains("clearEntryState") && items[6].contains("selectRows [1, 2]"), out);
        assertTrue(items[6].contains("showForm eafc_voucher_details MainNewTabPage params={\"voucherId\":[2]}") && items[6].contains("tip: 档案未上架")
            && items[6].contains("showForm bos_list MainNewTabPage caption=位置树管理"), out);
    }

    @Test
    void job20SelectionMode() throws Exception {
        load("eafc_journal_cash", "");
        // Selection mode limited to org 100 lists only A-1, so select all returns just id 1 before
        // the report closes.
        String out = run("open eafc_fr_journal_cash_report parentViewId=p1 selectdata=1 arcOrgId=100", "query", "select all", "item eafc_select_ok");
        assertTrue(out.contains("setVisible false [eafc_batch_view]") && out.contains("setVisible true [eafc_select_ok]"), out);
        assertTrue(out.contains("query: 1 rows") && out.contains("A-1") && !out.contains("A-2"), out);
        assertTrue(out.contains("returnDataToParent [1]\n  [eafc_fr_journal_cash_report] close"), out);
    }
}
