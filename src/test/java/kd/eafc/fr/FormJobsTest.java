/*
 * Opens single forms through Scripts.run with a fixed context of user 5, org 100 and tenant t1,
 * then checks the rendered text and the records written to Store. The cases cover a voucher's
 * lines, invoice cards by type, the unified viewing link, single-file preview with an optional
 * watermark, and creation of a third-party print task. Every test starts from an empty Store, and
 * the preview test also points file storage at its own temporary folder.
 */
package kd.eafc.fr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.standin.data.Store;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3, 6, 29, 30, 34: single forms opened from the runner. */
class FormJobsTest {

    @BeforeEach
    void clear() {
        // Store is shared static state; without clearing it, records from another test would
        // change counts such as items: 2 rows.
        Store.clear();
    }

    private static String run(String... lines) throws Exception {
        // The user and org set here are the values the print task test reads back as creator and
        // org.
        return Scripts.run("context user=5 org=100 tenant=t1", lines);
    }

    @Test
    void job3VoucherLines() throws Exception {
        // Voucher 11 has period 2024-03-15 and three lines, and only the first line has account
        // dimensions.
        Store.load("{\"eafc_voucher\":[{\"id\":11,\"eafc_period\":\"2024-03-15\",\"eafc_voucher_type\":\"记\",\"eafc_vouchernum\":\"0007\","
            + "\"eafc_entryentity\":[{\"eafc_account_code\":\"1001\",\"eafc_account_name\":\"库存现金\",\"eafc_abstract\":\"提现\",\"eafc_debit\":100.5,\"eafc_credit\":0,\"eafc_account_dimensions\":\"部门:财务\"},"
            + "{\"eafc_account_code\":\"1002\",\"eafc_account_name\":\"银行存款\",\"eafc_abstract\":\"提现\",\"eafc_debit\":0,\"eafc_credit\":100.5},"
            + "{\"eafc_account_code\":\"6602\",\"eafc_account_name\":\"管理费用\",\"eafc_abstract\":\"办公\",\"eafc_debit\":20,\"eafc_credit\":0}]}]}");
        // The second open has no voucherId, giving an empty form to compare against.
        String out = run("open eafc_fr_viewitem voucherId=11", "show", "open eafc_fr_viewitem", "show");
        // Only the bare second open echoes exactly this text, because the first carries
        // voucherId=11, so parts[0] is the filled form and parts[1] the empty one.
        String[] parts = out.split("> open eafc_fr_viewitem\n");
        // The period shows as year-month only, so 2024-03-15 appears as 2024-03.
        assertTrue(parts[0].contains("eafc_period = 2024-03\n") && parts[0].contains("eafc_voucher_type = 记") && parts[0].contains("eafc_vouchernum = 0007"), out);
        assertTrue(parts[0].contains("eafc_entryentity: 3 rows"), out);
        assertTrue(parts[0].contains("[0] eafc_account_code=1001, eafc_account_name=库存现金, eafc_abstract=提现, eafc_debit=100.5, eafc_credit=0, eafc_account_dimensions=部门:财务"), out);
        assertTrue(parts[0].contains("[2] eafc_account_code=6602, eafc_account_name=管理费用, eafc_abstract=办公, eafc_debit=20"), out);
        // Without voucherId the period is null and the entry grid is empty.
        assertTrue(parts[1].contains("eafc_period = null") && parts[1].contains("eafc_entryentity: 0 rows"), out);
    }

    @Test
    void job6InvoiceCard() throws Exception {
        // One ordinary invoice SN1 with two item lines and one air invoice SN2; SN9 matches
        // nothing.
        Store.load("{\"eafc_inv_ordinary\":[{\"id\":21,\"serial_no\":\"SN1\",\"invoice_no\":\"123\",\"buyer_name\":\"甲公司\",\"total_amount\":100,"
            + "\"items\":[{\"goods_name\":\"纸\",\"amount\":60},{\"goods_name\":\"笔\",\"amount\":40}]}],"
            + "\"eafc_inv_air\":[{\"id\":31,\"serial_no\":\"SN2\",\"invoice_no\":\"A88\"}]}");
        String out = run("open eafc_invoice_detail_zzs serialNo=\"SN1\" invoiceType=\"1\"", "show",
            "open eafc_invoice_detail_air serialNo=\"SN2\" invoiceType=\"10\"", "show",
            "open eafc_invoice_detail_zzs serialNo=\"SN9\" invoiceType=\"1\"", "show");
        // cards[0] is the first open's output, and cards[1] to cards[3] are the three shown forms.
        String[] cards = out.split("> show\n");
        assertTrue(cards[1].contains("invoice_no = 123") && cards[1].contains("buyer_name = 甲公司") && cards[1].contains("total_amount = 100"), out);
        assertTrue(cards[1].contains("items: 2 rows") && cards[1].contains("[1] goods_name=笔, amount=40"), out);
        assertTrue(cards[2].contains("invoice_no = A88"), out);
        // An unknown serial number leaves the fields null and the item grid empty.
        assertTrue(cards[3].contains("invoice_no = null") && cards[3].contains("items: 0 rows"), out);
    }

    @Test
    void job29UnifiedAccessView() throws Exception {
        // Vouchers 11 and 12 carry the sign and code pairs S1/C1 and S2/C2.
        Store.load("{\"eafc_voucher\":[{\"id\":11,\"eafc_file_sign\":\"S1\",\"eafc_file_code\":\"C1\"},{\"id\":12,\"eafc_file_sign\":\"S2\",\"eafc_file_code\":\"C2\"}]}");
        String out = run("open eafc_voucher_view voucherId=[\"11\",\"12\"]");
        // With no unified_access_url parameter, the form reports an error.
        assertTrue(out.contains("error: 未配置统一调阅地址"), out);
        Store.load("{\"eafc_global_params\":[{\"id\":1,\"eafc_configkey\":\"unified_access_url\",\"eafc_configvalue\":\"http://img.example\"}]}");
        out = run("open eafc_voucher_view voucherId=[\"11\",\"12\"]");
        // bizNo joins the sign_code pairs with commas in voucherId order, and user is the tenant
        // t1 from the context.
        assertTrue(out.contains("eafc_iframeap src=http://img.example/m22/imageReview?appID=archive&user=t1&bizNo=S1_C1,S2_C2"), out);
        assertFalse(out.contains("error:"), out);
    }

    @Test
    void job30SingleFilePreview(@TempDir Path files) throws Exception {
        // Routes file storage to this test's own folder; the property is cleared at the end of the
        // method.
        System.setProperty("standin.files", files.toString());
        // A 200x100 PNG filled in one colour, used later as the unmarked reference.
        BufferedImage white = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        white.getGraphics().fillRect(0, 0, 200, 100);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(white, "png", png);
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("a.png", "/eafc/a.png", new ByteArrayInputStream(png.toByteArray())));
        // Type PZ maps to eafc_voucher; base bill 41 (unique id U41) has a voucher entry whose
        // file is /eafc/a.png and whose unified-access file is /ua/d.pdf.
        Store.load("{\"eafc_business_type\":[{\"id\":10,\"number\":\"PZ\",\"eafc_billid\":\"eafc_voucher\"}],"
            + "\"eafc_base_bill\":[{\"id\":41,\"eafc_business\":10,\"eafc_uniqueid\":\"U41\"}],"
            + "\"eafc_voucher\":[{\"id\":41,\"eafc_entryfile\":[{\"eafc_fileurl\":\"/eafc/a.png\",\"eafc_doc_filefd\":\"/ua/d.pdf\"}]}],"
            + "\"bos_user\":[{\"id\":5,\"name\":\"张三\"}]}");
        // Opens by row id, by unique id, by direct file path, and with no parameter at all.
        String out = run("open eafc_fr_search_byfile rowId=41", "open eafc_fr_search_byfile uuid=\"U41\"",
            "open eafc_fr_search_byfile file=\"/eafc/b.pdf\"", "open eafc_fr_search_byfile");
        String[] opens = out.split("> open ");
        // rowId and uuid both resolve to the PNG and show it as an image, a pdf path shows as
        // other, and no parameter gives a data error tip.
        assertTrue(opens[1].contains("\"url\":\"/eafc/a.png\"") && opens[1].contains("\"displayFlag\":\"showImage\"") && opens[1].contains("\"flexKey\":\"#eafc_image_view_flex\""), out);
        assertTrue(opens[2].contains("\"url\":\"/eafc/a.png\""), out);
        assertTrue(opens[3].contains("\"url\":\"/eafc/b.pdf\"") && opens[3].contains("\"displayFlag\":\"showOther\""), out);
        assertTrue(opens[4].contains("tip: 传输数据有误"), out);

        // With the unified access switch at 1, the preview uses the entry's unified-access file
        // instead.
        Store.load("{\"eafc_global_params\":[{\"id\":1,\"eafc_configkey\":\"unified_access_switch\",\"eafc_configvalue\":\"1\"}]}");
        assertTrue(run("open eafc_fr_search_byfile rowId=41").contains("\"url\":\"/ua/d.pdf\""));

        Store.load("{\"eafc_global_params\":[{\"id\":2,\"eafc_configkey\":\"eafc_water_call_record\",\"eafc_configvalue\":\"内部资料\"}]}");
        // With the watermark parameter loaded and a user and remark passed, the preview points at
        // a new marked copy rather than the source.
        out = run("open eafc_fr_search_byfile file=\"/eafc/a.png\" PARAM_WATERMASK_USER=5 PARAM_WATERMASK_REMARK=\"调阅\"");
        // The text after data= is JSON whose list holds the previewed file's url.
        String data = out.substring(out.indexOf("data=") + 5).trim();
        String url = JSON.parseObject(data).getJSONArray("list").getJSONObject(0).getString("url");
        assertNotEquals("/eafc/a.png", url, out);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            BufferedImage marked = ImageIO.read(in);
            boolean differs = false;
            // Compares every pixel with the reference image and stops at the first difference.
            for (int x = 0; x < 200 && !differs; x++) {
                for (int y = 0; y < 100 && !differs; y++) {
                    differs = marked.getRGB(x, y) != white.getRGB(x, y);
                }
            }
            assertTrue(differs, "the watermarked copy carries the mark");
        }
        System.clearProperty("standin.files");
    }

    @Test
    void job34ThirdPartyPrintTask() throws Exception {
        // Two files are passed as fileInfoArray, then the print button is clicked twice.
        String out = run("open fpy_third_print_task_list jobID=\"J1\" fileInfoArray=[{\"fileSign\":\"F1\",\"name\":\"a.pdf\",\"ext\":\"pdf\",\"cacheUrl\":\"/c/a.pdf\"},"
            + "{\"fileSign\":\"F2\",\"name\":\"b.jpg\",\"ext\":\"jpg\",\"cacheUrl\":\"/c/b.jpg\"}]", "show", "item fpy_bar_print", "item fpy_bar_print");
        assertTrue(out.contains("[1] fpy_filesign=F2, fpy_filename=b.jpg, fpy_filetype=jpg"), out);
        // Both clicks show the started tip, yet only one task record exists afterwards.
        assertEquals(2, out.split("tip: 已开始打印，请前往电子档案云>档案管理>打印管理，查看打印记录和进度").length - 1, out);
        List<DynamicObject> tasks = Store.all("fpy_third_print_task");
        assertEquals(1, tasks.size());
        DynamicObject task = tasks.get(0);
        assertEquals("J1", task.getString("billno"));
        // A new task starts with status 0 and progress shown as a dash.
        assertEquals("0", task.getString("fpy_status"));
        assertEquals("-", task.getString("fpy_process"));
        assertEquals(5L, task.getDynamicObject("creator").getPkValue());
        assertEquals(100L, task.getDynamicObject("org").getPkValue());
        assertEquals(2, task.getDynamicObjectCollection("entryentity").size());
        DynamicObject second = task.getDynamicObjectCollection("entryentity").get(1);
        // Each entry starts with file status 0, seq counts from 1 so the second row has seq 2, and
        // the url is the cacheUrl passed in.
        assertEquals("0", second.getString("fpy_filestatus"));
        assertEquals(2, second.getInt("seq"));
        assertEquals("/c/b.jpg", second.getString("fpy_fileurl"));
    }
}
