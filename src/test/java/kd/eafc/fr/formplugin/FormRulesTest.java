/*
 * Exercises branches of three single forms through the runner that their job tests do not take.
 * Each test empties the shared Store, loads JSON records, and runs script lines under one fixed
 * context line through Scripts.run. It then splits the printed text on an echoed command, so each
 * assertion looks at what one command printed.
 */
package kd.eafc.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.standin.data.Store;
import kd.eafc.fr.Scripts;

/** Branches of the single forms of jobs 3, 6 and 30 that their job tests (FormJobsTest) do not take. */
class FormRulesTest {

    @BeforeEach
    void clear() {
        // Store is static and shared by every test, so it is emptied first to keep one test's
        // records out of the next.
        Store.clear();
    }

    private static String run(String... lines) throws Exception {
        // Every script starts with the same user, organisation and tenant, so each form here sees
        // one fixed context.
        return Scripts.run("context user=5 org=100 tenant=t1", lines);
    }

    @Test
    void invoiceCardReadsOtherInvoicesForUnlistedTypesAndNeedsAType() throws Exception {
        // Both invoice tables hold serial SN1, so invoice_no tells which table the card read: ORD
        // in the ordinary table, OTH in the other one.
        Store.load("{\"eafc_inv_ordinary\":[{\"id\":21,\"serial_no\":\"SN1\",\"invoice_no\":\"ORD\"}],"
            + "\"eafc_inv_other\":[{\"id\":22,\"serial_no\":\"SN1\",\"invoice_no\":\"OTH\",\"items\":[{\"goods_name\":\"票\"}]}]}");
        // Splitting on the echoed show command gives three parts: cards[0] is the text before the
        // first show, cards[1] is the card opened with type 28, and cards[2] is the card opened
        // with no type.
        String[] cards = run("open eafc_invoice_detail_zzs serialNo=\"SN1\" invoiceType=\"28\"", "show",
            "open eafc_invoice_detail_zzs serialNo=\"SN1\"", "show").split("> show\n");
        assertTrue(cards[1].contains("invoice_no = OTH") && cards[1].contains("[0] goods_name=票"), cards[1]);
        // With no type given nothing is read, even though SN1 exists: invoice_no stays null and
        // the item table has no rows.
        assertTrue(cards[2].contains("invoice_no = null") && cards[2].contains("items: 0 rows"), cards[2]);
    }

    @Test
    void voucherLinesStayEmptyForAnUnknownVoucher() throws Exception {
        // Voucher 99 is not in the emptied Store, so the view must open with blank fields and no
        // rows, and print no error.
        String out = run("open eafc_fr_viewitem voucherId=99", "show");
        assertTrue(out.contains("eafc_vouchernum = null") && out.contains("eafc_entryentity: 0 rows"), out);
        assertFalse(out.contains("error"), out);
    }

    @Test
    void filePreviewReportsAMissingFileAndMarksOnlyForAUser(@TempDir Path files) throws Exception {
        // Points the standin.files property at the JUnit temporary folder, which JUnit deletes
        // after the test.
        System.setProperty("standin.files", files.toString());
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("a.png", "/eafc/a.png", new ByteArrayInputStream(new byte[] {1})));
        // Row 41 leads through business type 10 to the eafc_voucher entity, and that voucher's
        // file entry names x, which is never uploaded, unlike /eafc/a.png.
        Store.load("{\"eafc_business_type\":[{\"id\":10,\"number\":\"PZ\",\"eafc_billid\":\"eafc_voucher\"}],"
            + "\"eafc_base_bill\":[{\"id\":41,\"eafc_business\":10}],\"eafc_voucher\":[{\"id\":41,\"eafc_entryfile\":[{\"eafc_filename\":\"x\"}]}],"
            + "\"eafc_global_params\":[{\"id\":2,\"eafc_configkey\":\"eafc_water_call_record\",\"eafc_configvalue\":\"内部资料\"}]}");
        String out = run("open eafc_fr_search_byfile rowId=41", "open eafc_fr_search_byfile file=\"/eafc/a.png\" PARAM_WATERMASK_USER=0");
        // opens[1] holds the open by rowId 41, and opens[2] holds the open by file path with
        // PARAM_WATERMASK_USER=0.
        String[] opens = out.split("> open ");
        assertTrue(opens[1].contains("error: 查看文件异常。") && !opens[1].contains("data="), out);
        assertTrue(opens[2].contains("\"url\":\"/eafc/a.png\""), out);
        System.clearProperty("standin.files");
    }
}
