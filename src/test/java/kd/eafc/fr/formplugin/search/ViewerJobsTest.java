/*
 * Drives the archive detail viewer and its Open API link through script lines given to
 * Scripts.run, and checks substrings of the printed output. Before each test, setUp clears Store,
 * loads the viewer records from data.json and uploads one sample file under each /eafc/ name the
 * records use. Tests also look at the download records Store keeps and at print requests held by
 * PrintClient. Some tests load extra records with Store.load to cover cases data.json lacks. The
 * file service writes under the per-test temporary folder named by the standin.files property,
 * which tearDown removes.
 */
package kd.eafc.fr.formplugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.data.Store;
import kd.bos.standin.print.PrintClient;
import kd.eafc.fr.Scripts;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Jobs 21-26 and 31: the archive detail viewer (eafc_voucher_details) on the data of src/test/resources/viewer. */
class ViewerJobsTest {

    /**
     * File names uploaded in setUp. Their content comes from only two sample files, so these names
     * need to exist but their contents are shared.
     */
    private static final String[] FILES = {"v1_cover.pdf", "v1_attach.pdf", "v1_image.png", "v2_cover.pdf", "b1_cover.pdf",
        "b1_attach.pdf", "b1_image.png", "b2_cover.pdf", "r1.pdf", "r2.pdf", "i1.pdf", "i2.pdf", "i3.pdf", "c1.pdf", "c1_attach.pdf"};

    /**
     * JUnit creates a new empty folder for each test, so uploads never carry over between tests.
     */
    @TempDir
    Path files;

    @BeforeEach
    void setUp() throws Exception {
        // Store is static, so clearing it first keeps records loaded by an earlier test, such as
        // record 104 or 701, out of this one.
        Store.clear();
        // Set before any upload, so the file service writes into this test's temporary folder.
        System.setProperty("standin.files", files.toString());
        // Finds the resource folder through the classpath, so data.json and the sample files
        // resolve whatever the working directory is.
        Path dir = Paths.get(ViewerJobsTest.class.getResource("/viewer/data.json").toURI()).getParent();
        // Read as UTF-8 because the records hold Chinese text.
        Store.load(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8));
        for (String file : FILES) {
            // A name ending in .png gets the content of b.png and any other name gets a.pdf.
            try (InputStream in = Files.newInputStream(dir.resolve(file.endsWith(".png") ? "b.png" : "a.pdf"))) {
                // Each file is stored as /eafc/<name>, the form the records' eafc_fileurl values
                // take.
                FileServiceFactory.getAttachmentFileService().upload(new FileItem(file, "/eafc/" + file, in));
            }
        }
    }

    @AfterEach
    void tearDown() {
        // JUnit removes the temporary folder after the test, so the property is cleared to keep
        // later tests from pointing at it.
        System.clearProperty("standin.files");
    }

    /** Runs the lines on the viewer data; returns what the runner printed. */
    private static String run(String... lines) throws Exception {
        return Scripts.run("context user=1 org=100 account=a1 tenant=t1", lines);
    }

    @Test
    void job21OpenViewer() throws Exception {
        // The tree command prints one node per line, indented two spaces per level. Group nodes
        // show a count in parentheses and leaf nodes show a bracketed type.
        String out = run("open eafc_voucher_details voucherId=[101,102]", "tree", "show");
        // Newlines at both ends pin the exact order and depth. Under voucher 记-001, the bill comes
        // first with its own groups, then the voucher's receipt, invoice, attachment and image
        // groups, then the contract group. The contract group holds the contract and its
        // attachment.
        assertTrue(out.contains("\n  会计凭证 (2)\n    记-001 凭证 [1]\n      付款单 FK-001 [2]\n        单据-附件 (1)\n"
            + "          付款单附件 [12]\n        单据-发票 (1)\n          增值税普通发票_00012345 [4]\n        单据-影像 (1)\n"
            + "          附件_付款单影像 [12]\n        单据-回单 (1)\n          回单 工商银行 T0002 [8]\n      凭证-回单 (1)\n"
            + "        回单 招商银行 T0001 [6]\n      凭证-发票 (1)\n        数电票(普通发票)_24310000000000001 [3]\n"
            + "      凭证-附件 (1)\n        合同扫描件 [11]\n      凭证-影像 (1)\n        附件_报销单 【纸】 [11]\n"
            + "      凭证-合同 [17]\n        采购合同-HT-001 [18]\n          合同-附件\n            c1_attach.pdf [18]\n"
            + "    记-002 凭证 [1]\n      凭证-发票 (1)\n        增值税普通发票_00067890 【纸】 [3]\n"), out);
        // With no node command, show reports the first voucher's cover in the preview control
        // data.
        assertTrue(out.contains("eafc_customcontrolap data=") && out.contains("v1_cover.pdf\"}]}"), out);
        assertTrue(out.contains("eafc_eafc_voucher_no = 001") && out.contains("eafc_eafc_bill_creater = 张三"), out);

        // Voucher 103 exists but has no files, and voucher 999 does not exist. The two cases give
        // different messages.
        assertTrue(run("open eafc_voucher_details voucherId=[103]").contains("message: 所选条目记-003PZ-2024-003没有文件"));
        assertTrue(run("open eafc_voucher_details voucherId=[999]").contains("message: 所选数据不存在"));
        // With sourceType=3 the root group is an invoice group, and both invoices appear as leaves
        // of type 5.
        assertTrue(run("open eafc_voucher_details voucherId=[301,303] sourceType=3", "tree")
            .contains("  发票 (2)\n    增值税普通发票_00012345 [5]\n    增值税普通发票_00067890 【纸】 [5]\n"));
        // The API call prints a link. The regex takes the view id from that link so the viewer can
        // be opened by eafcdetailviewId instead of by voucher ids.
        out = run("api kd.eafc.fr.openapi.v2.DetailViewApiController.accessUrlByBillIds {\"businessType\":\"1\",\"billIds\":[\"U101\"]}");
        Matcher id = Pattern.compile("eafcdetailviewId=(\\w+)").matcher(out);
        assertTrue(id.find(), out);
        assertTrue(run("open eafc_voucher_details eafcdetailviewId=" + id.group(1), "tree").contains("  会计凭证 (1)\n    记-001 凭证 [1]"));
        // An id the cache does not know cancels the open.
        assertTrue(run("open eafc_voucher_details eafcdetailviewId=x1").contains("open cancelled: 当前入参已过期"));
        // an image without a scan type is an attachment image, in this viewer and in the older plug-in of the same form
        String record = "{\"id\":104,\"eafc_business\":1,\"org\":100,\"eafc_book_type\":1,\"eafc_entity_status\":\"1\",\"eafc_data_stauts\":\"5\",\"eafc_entryfile\":["
            + "{\"id\":1041,\"eafc_filetype\":\"1\",\"eafc_sign\":\"记-004 凭证\",\"eafc_fileurl\":\"/eafc/v2_cover.pdf\"},"
            + "{\"id\":1042,\"eafc_filetype\":\"2\",\"eafc_file_source\":\"2\",\"eafc_sign\":\"差旅单\",\"eafc_fileurl\":\"/eafc/v1_image.png\"}]}";
        // The same record is put in both tables. Its second entry is an image (filetype 2, file
        // source 2) that has no scan type field.
        Store.load("{\"eafc_base_bill\":[" + record + "],\"eafc_voucher\":[" + record + "]}");
        out = run("open eafc_voucher_details voucherId=[104]", "tree");
        // That image is listed in the voucher image group with the 附件_ prefix and type 11, the
        // same type the attachments have.
        assertTrue(out.contains("\n      凭证-影像 (1)\n        附件_差旅单 [11]\n"), out);
        // Builds the older plug-in by hand on a FormView whose custom voucherId parameter is a
        // list of Long.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_voucher_details");
        parameter.setCustomParam("voucherId", Arrays.asList(104L));
        FormView view = new FormView(parameter);
        FormVoucherDetailsOldFormPlugin old = new FormVoucherDetailsOldFormPlugin();
        old.setView(view);
        // beforeBindData writes the serialized tree root into the page cache under the key read
        // below.
        old.beforeBindData(new EventObject(view));
        assertTrue(view.getPageCache().get("eafc_voucher_view_root_node_key").contains("\"附件_差旅单\""));
    }

    /** A single-entity report's or a custom business type's record (701, with an attachment) opens with its own cover and card. */
    @ParameterizedTest
    @CsvSource({"eafc_fr_subledger_report, eafc_subledger, eafc_subledger, 明细账",
        "eafc_fr_journal_cash_report, eafc_journal_cash, eafc_journal_cash, 现金日记账",
        "eafc_fr_cus_contract_report, eafc_cus_contract, eafc_base_bill, 自定义业务"})
    void job21OpensEachArchiveTypeFromItsReport(String report, String entity, String card, String name) throws Exception {
        // Record 701 of business type 7 has a cover entry (filetype 1) and an attachment entry
        // (filetype 2).
        String record = "{\"id\":701,\"eafc_business\":7,\"org\":100,\"eafc_data_stauts\":\"5\",\"eafc_entryfile\":["
            + "{\"id\":7011,\"eafc_filetype\":\"1\",\"eafc_sign\":\"档案 701\",\"eafc_fileurl\":\"/eafc/c1.pdf\"},"
            + "{\"id\":7012,\"eafc_filetype\":\"2\",\"eafc_sign\":\"附件 701\",\"eafc_fileurl\":\"/eafc/c1_attach.pdf\"}]}";
        // Business type 7 names the tested entity and report. The same record goes into
        // eafc_base_bill too, with eafc_book_type 1 added by inserting it before the "org" key.
        Store.load("{\"eafc_business_type\":[{\"id\":7,\"number\":\"DA\",\"name\":\"档案\",\"eafc_billid\":\"" + entity
            + "\",\"fpy_layout_report\":\"" + report + "\"}],\"" + entity + "\":[" + record + "],\"eafc_base_bill\":[" + record.replace("\"org\"", "\"eafc_book_type\":1,\"org\"") + "]}");
        // Opens the report, runs the query and selects row 1. It clicks batch view, follows the
        // viewer it opens, then selects the attachment node and shows it.
        String out = run("open " + report, "query", "select 1", "item eafc_batch_view", "follow", "tree", "node 附件 701", "show");
        assertTrue(out.contains("\n  档案 (1)\n    档案 701 [") && out.contains("\n      附件 701 [13]\n"), out);
        // The card for the record is embedded in eafc_flexpanelap9 and gets the business type's
        // display name as viewbill. The custom business type uses the eafc_base_bill card.
        assertTrue(out.contains("showForm " + card + " pk=701 InContainer in eafc_flexpanelap9 params={\"viewbill\":\"" + name + "\"}"), out);
        // Book type 1 is printed as its label, not as its code.
        assertTrue(out.contains("c1_attach.pdf\"}]}") && out.contains("eafc_org = 100") && out.contains("eafc_eafc_book_type = 主账簿"), out);
        assertFalse(out.contains("error"), out);
    }

    @Test
    void job22PreviewAndBusinessData() throws Exception {
        // Selecting the bill node fills its timeline, its cover preview, its related bill label
        // and its business fields.
        String out = run("open eafc_voucher_details voucherId=[101,102]", "node 付款单 FK-001", "show");
        assertTrue(out.contains("timeline_behavior options=[{归档  | 执行人：张三 [行为时间：2024-03-02 10:00:00, 行为来源：凭证归档] | finish}"), out);
        assertTrue(out.contains("b1_cover.pdf\"}]}") && out.contains("eafc_labelap6 text=付款申请单 SQ-001"), out);
        assertTrue(out.contains("eafc_eafc_bill_number = FK-001") && out.contains("eafc_eafc_related_image_no = IMG-001")
            && out.contains("eafc_upper_fid = 202"), out);
        // Clicking the OFD link in row 1 switches the preview to the .ofd file, then the receipt
        // node is selected and shown.
        out = run("open eafc_voucher_details voucherId=[101]", "node 数电票", "show", "link eafc_tax_ofd_url_26 1", "node 回单 招商银行", "show");
        assertTrue(out.contains("\"type\":\"ofd\",\"region\":\"\",\"rotateDeg\":0,\"pixel\":\"\",\"url\":\"/eafc/i2.ofd\""), out);
        assertTrue(out.contains("eafc_inv_total_amount=1130.46, eafc_inv_amount=1000.00, eafc_inv_tax_amount=130.46"), out);
        assertTrue(out.contains("visible=true [fpy_labelap_26]"), out);
        assertTrue(out.contains("eafc_eafc_tradeid=T0001, eafc_eafc_amount=1130") && out.contains("eafc_bank_no=B0001"), out);
        // Asking for the next image on the last invoice gives the end-reached message instead of
        // moving.
        out = run("open eafc_voucher_details voucherId=[101,102]", "node 增值税普通发票_00067890", "event imageIndex {\"type\":\"next\"}");
        assertTrue(out.contains("success: 已经到底"), out);
        // with two invoices or two receipts, each node shows its own record
        out = run("open eafc_voucher_details voucherId=[301,303] sourceType=3", "node 增值税普通发票_00012345", "show",
            "open eafc_voucher_details voucherId=[401,402]", "node 回单 招商银行 T0001", "show");
        // Each assertion checks that one record's value is shown and that the other record's value
        // is absent.
        assertTrue(out.contains("eafc_inv_invoice_no=00012345") && !out.contains("eafc_inv_invoice_no=00067890"), out);
        assertTrue(out.contains("eafc_eafc_tradeid=T0001") && !out.contains("eafc_eafc_tradeid=T0002"), out);
    }

    @Test
    void job23FilterTree() throws Exception {
        // Each search line sets filter values: two file-type checkboxes, then entity status 2,
        // then a fast text search. Each search is followed by a tree.
        String out = run("open eafc_voucher_details voucherId=[101,102]", "search fpy_file_type=eafc_select_3,eafc_select_5", "tree",
            "search fpy_entity_status=2", "tree", "search fast=回单", "tree");
        // Filter items are printed as value:label pairs.
        assertTrue(out.contains("filter fpy_dy_entity_status items=[2:是,1:否]") && out.contains("filter fpy_dy_invoicetype items=[1:增值税普通发票,26:"), out);
        // The runner echoes each command after "> ". Splitting on the tree echo puts the output
        // before the first tree in trees[0], and each later tree's output in trees[1] to trees[3].
        String[] trees = out.split("> tree\n");
        // File types 3 and 5 keep only the voucher attachment and invoice groups. Bill nodes and
        // the voucher receipt group are dropped.
        assertTrue(trees[1].contains("凭证-附件 (1)") && trees[1].contains("凭证-发票 (1)") && !trees[1].contains("单据")
            && !trees[1].contains("凭证-回单"), out);
        // Entity status 2 keeps only the entries marked 【纸】.
        assertTrue(trees[2].contains("附件_报销单 【纸】") && trees[2].contains("增值税普通发票_00067890 【纸】")
            && !trees[2].contains("合同扫描件") && !trees[2].contains("付款单"), out);
        assertTrue(trees[3].contains("回单 工商银行 T0002") && trees[3].contains("回单 招商银行 T0001") && !trees[3].contains("发票"), out);
        // the select-all checkbox of the filter panel checks the file types; unchecking one type unchecks select-all
        out = run("open eafc_voucher_details voucherId=[101]", "set eafc_select_0 true", "set eafc_select_3 false", "show");
        // Checking select-all sets the other type boxes, such as eafc_select_2. Unchecking
        // eafc_select_3 then clears eafc_select_0 again.
        assertTrue(out.contains("eafc_select_0 = false") && out.contains("eafc_select_2 = true") && out.contains("eafc_select_3 = false"), out);
    }

    @Test
    void job24Print() throws Exception {
        // PrintClient keeps requests in a static map, so it is emptied first to make the count
        // cover only this test.
        PrintClient.received().clear();
        // The toolbar print opens a print URL. Batch print of the checked bill sends exactly one
        // request.
        String out = run("open eafc_voucher_details voucherId=[101,102]", "check 付款单 FK-001", "item eafc_bar_print", "item eafc_batch_print");
        assertTrue(out.contains("openUrl /eafc/print/") && out.contains("message: 正在打印中..."), out);
        assertEquals(1, PrintClient.received().size());
        assertTrue(PrintClient.received().values().iterator().next().get(0).endsWith(".pdf"));
        // With PrintType set to 2, batch print opens the print task list form instead. The form
        // lists the checked bill's files, including its image and its receipt.
        Store.load("{\"eafc_global_params\":[{\"id\":900,\"eafc_configkey\":\"PrintType\",\"eafc_configvalue\":\"2\"}]}");
        out = run("open eafc_voucher_details voucherId=[101]", "check 付款单 FK-001", "item eafc_batch_print");
        assertTrue(out.contains("showForm fpy_third_print_task_list Modal") && out.contains("\"name\":\"b1_image.png\"")
            && out.contains("\"name\":\"r2.pdf\""), out);
        Store.load("{\"eafc_global_params\":[{\"id\":900,\"eafc_configkey\":\"PrintType\",\"eafc_configvalue\":\"7\"}]}");
        // Any other PrintType value, here 7, is refused with a message that names it.
        assertTrue(run("open eafc_voucher_details voucherId=[101]", "item eafc_batch_print").contains("不支持的打印方式:7"));
    }

    @Test
    void job25Export() throws Exception {
        // exportfilezip opens the export dialog. follow moves into the dialog, the radio is set to
        // 2, and export creates the download task.
        String out = run("open eafc_voucher_details voucherId=[101,102]", "check 付款单 FK-001,增值税普通发票_00067890",
            "op exportfilezip", "follow", "set eafc_radiogroupfield 2", "op export");
        assertTrue(out.contains("showForm eafc_view_export Modal") && out.contains("success: 下载任务创建成功"), out);
        // The first download record belongs to the export above.
        List<String> names = zipNames(0);
        // Entry paths follow the tree: voucher text, bill text, group text, then the file name.
        assertTrue(names.contains("记-001 凭证/付款单 FK-001/单据-回单/r2.pdf") && names.contains("记-002 凭证/凭证-发票/i3.pdf"), names.toString());
        // The voucher attachment was not checked, so it is left out.
        assertTrue(!names.contains("记-001 凭证/凭证-附件/v1_attach.pdf"), names.toString());
        // a checked custom-business group node (凭证-合同) is a folder, as the other category nodes
        run("open eafc_voucher_details voucherId=[101]", "check 凭证-合同", "op exportfilezip", "follow", "set eafc_radiogroupfield 2", "op export");
        names = zipNames(1);
        assertTrue(names.contains("记-001 凭证/凭证-合同/c1.pdf") && names.contains("记-001 凭证/凭证-合同/合同-附件/c1_attach.pdf"), names.toString());
        // For voucher 201 the export makes its task directly, with no dialog.
        out = run("open eafc_voucher_details voucherId=[201]", "check 付款单附件", "op exportfilezip");
        assertTrue(out.contains("success: 下载任务创建成功") && !out.contains("showForm eafc_view_export"), out);
        // One record for each of the three exports in this test.
        assertEquals(3, Store.all("eafc_download_mag").size());
    }

    /** The entry names of the zip of download record i, which must have finished. */
    private static List<String> zipNames(int i) throws Exception {
        // Download records are read by index, so i counts the exports of the test in the order
        // they were made.
        DynamicObject task = Store.all("eafc_download_mag").get(i);
        // Status "2" is the finished state; the stored error message is shown if the status
        // differs.
        assertEquals("2", task.getString("eafc_taskstatus"), task.getString("eafc_errmsg"));
        List<String> names = new ArrayList<>();
        // The zip is read back through the file service by its download URL.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(task.getString("eafc_downloadurl"));
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    void job26Navigate() throws Exception {
        // Voucher detail on the voucher opens a list dialog that is followed and closed. On the
        // receipt node it fails. Looking upstream from the bill opens a new viewer tab for voucher
        // 202, whose tree is printed. The script then toggles the detail panel and switch mode and
        // sets select-all.
        String out = run("open eafc_voucher_details voucherId=[101]", "op viewvoucherdetail", "follow", "close",
            "node 回单 招商银行", "op viewvoucherdetail", "node 付款单 FK-001", "op viewupper", "follow", "tree",
            "click eafc_show_detail_btn", "item eafc_bar_switch", "set eafc_select_0 true", "show");
        assertTrue(out.contains("showForm bos_list Modal width=1200 height=800") && out.contains("eafc_account_name=管理费用"), out);
        assertTrue(out.contains("error: 未选择数据查看，请联系管理员"), out);
        assertTrue(out.contains("showForm eafc_voucher_details MainNewTabPage params={\"voucherId\":[202]}"), out);
        assertTrue(out.contains("  业务单据 (1)\n    付款申请单 SQ-001 【关联】 [2]"), out);
        assertTrue(out.contains("eafc_splitcontainerap1 collapse eafc_splitpanelap4=false") && out.contains("multi=true"), out);
        assertTrue(out.contains("eafc_select_1 = false") && out.contains("eafc_select_8 = true"), out);
        // The bill has no downstream data, so looking downstream reports that the data does not
        // exist.
        assertTrue(run("open eafc_voucher_details voucherId=[101]", "node 付款单 FK-001", "op viewdown", "follow").contains("message: 所选数据不存在"));
    }

    @Test
    void job31CustomBusinessCard() throws Exception {
        String out = run("open eafc_voucher_details voucherId=[101]", "node 回单 工商银行 T0002", "node c1_attach.pdf", "node 采购合同-HT-001", "follow");
        // Splitting on the node echo puts the output of the first node command in nodes[1] and of
        // the second in nodes[2].
        String[] nodes = out.split("> node ");
        // The receipt node shows the bank receipt card for pk 402. The attachment under the
        // contract shows the contract's base bill card for pk 501.
        assertTrue(nodes[1].contains("showForm eafc_bank_receipt pk=402 InContainer") && nodes[2].contains("showForm eafc_base_bill pk=501 "), out);
        assertTrue(out.contains("showForm eafc_base_bill pk=501 InContainer in eafc_flexpanelap9 params={\"viewbill\":\"自定义业务\"}"), out);
        // Following into the card shows which fields it hides and shows for a custom business
        // type.
        assertTrue(out.contains("[eafc_base_bill] setVisible true [eafc_file_code]") && out.contains("[eafc_base_bill] setVisible false [eafc_period]")
            && out.contains("[eafc_base_bill] setVisible false [attachmentpanel, eafc_file,"), out);
    }
}
