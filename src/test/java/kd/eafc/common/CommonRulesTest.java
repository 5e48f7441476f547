/*
 * Checks common-module behaviour against records loaded into Store. The tests cover report
 * filtering and shelf linking through the script runner, archive collection loading by business
 * type, tree node selection, strict date parsing, metadata field lists, cache expiry, and PDF
 * printing with and without a watermark. setUp clears Store and points file storage at a per-test
 * temporary folder through the standin.files property, and tearDown removes that property, so
 * records and files do not carry over between tests.
 */
package kd.eafc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.standin.data.Store;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.service.impl.FilePrintServiceImpl;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.fr.Scripts;

/** Rules of the product's common module (kd.eafc.common) that the jobs rest on. */
class CommonRulesTest {

    /**
     * JUnit creates a new directory for each test and deletes it afterwards.
     */
    @TempDir
    Path files;

    @BeforeEach
    void setUp() {
        // Store is static, so it must be emptied first for row counts such as query: 2 rows to
        // hold.
        Store.clear();
        System.setProperty("standin.files", files.toString());
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("standin.files");
    }

    /**
     * Runs script lines with no context line, unlike FormJobsTest, which sets user, org and
     * tenant.
     */
    private static String run(String... lines) throws Exception {
        return Scripts.run(null, lines);
    }

    /**
     * Joins node ids with commas, giving an empty string for no nodes, so tree checks compare
     * plain strings.
     */
    private static String ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.joining(","));
    }

    @Test
    void reportHeadFiltersAndShelfLinkAsTheLedgerUsesThem() throws Exception {
        // A-1 and A-3 belong to org 100 (总部) and A-2 to org 200; only A-1 has an entry row with
        // abstract 期初, and base bill 1 sits on shelf 7.
        Store.load("{\"bos_org\":[{\"id\":100,\"name\":\"总部\"},{\"id\":200,\"name\":\"分部\"}],"
            + "\"eafc_shelf_location\":[{\"id\":7,\"name\":\"A架\"},{\"id\":8,\"name\":\"B架\"}],"
            + "\"eafc_base_bill\":[{\"id\":1,\"eafc_shelf_location_obj\":7}],\"eafc_ledger\":["
            + "{\"id\":1,\"eafc_data_stauts\":\"5\",\"eafc_period\":\"2024-03-01\",\"eafc_archivenum\":\"A-1\",\"org\":100,"
            + "\"eafc_entryentity\":[{\"eafc_abstract\":\"期初\",\"eafc_debit\":10}]},"
            + "{\"id\":2,\"eafc_data_stauts\":\"5\",\"eafc_period\":\"2024-09-01\",\"eafc_archivenum\":\"A-2\",\"org\":200},"
            + "{\"id\":3,\"eafc_data_stauts\":\"5\",\"eafc_period\":\"2024-04-01\",\"eafc_archivenum\":\"A-3\",\"org\":100}]}");
        // Filters by org name, shows detail rows, filters by entry abstract, then links record 1's
        // shelf column and follows the form it opened.
        String out = run("open eafc_fr_ledger_report", "query org_c=总部", "item eafc_show_detail", "query eafc_abstract_i=期初",
            "link eafc_shelf_location_obj_c 1", "follow");
        // q[1] is the org query output, q[2] is the detail query plus the link output, and q[3] is
        // the followed list.
        String[] q = out.split("> (query|follow)");
        // a base-data column filters on its name
        assertTrue(q[1].contains("query: 2 rows") && q[1].contains("A-1") && q[1].contains("A-3") && !q[1].contains("A-2"), out);
        // an entry column filters on its data index
        assertTrue(q[2].contains("query: 1 rows") && q[2].contains("A-1 |") && q[2].contains("eafc_abstract_i=期初"), out);
        // a shelved record opens the location list narrowed to its place
        assertTrue(q[2].contains("showForm bos_list MainNewTabPage caption=位置树管理"), out);
        // The location list is narrowed to shelf 7 alone, so shelf 8 is absent.
        assertTrue(q[3].contains("list: 1 rows") && q[3].contains("row 1: id=7 |"), out);
    }

    @Test
    void arcCollectionDataDropsMissingIdsAndLoadsByBusinessType() {
        // The archive records come from the classpath resource /task/archive.json; the extra
        // relation row names 21 as an upper bill.
        InputStream in = CommonRulesTest.class.getResourceAsStream("/task/archive.json");
        Store.load(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        Store.load("{\"eafc_bill_relation\":[{\"id\":1,\"eafc_upper_billid\":21}]}");

        // 99 matches nothing and is dropped, leaving one voucher.
        ArcCollectionDataDto vouchers = BusRelationHelper.getArcCollectionData(Arrays.asList(11L, 99L), "PZ", false, false);
        vouchers.loadData();
        assertEquals(1, vouchers.getVoucherDtoList().size());
        ArcVoucherDto voucher = vouchers.getVoucherDtoList().get(0);
        assertEquals("eafc_voucher", voucher.getQueryObj().getDynamicObjectType().getName());
        // The voucher itself is not a relation, while bill BX-21, reached through the relation
        // row, is one.
        assertFalse(voucher.isRelation());
        ArcBillDto voucherBill = voucher.getVoucherBills().iterator().next();
        assertEquals("BX-21", voucherBill.getQueryObj().getString("eafc_billno"));
        assertTrue(voucherBill.isRelation());

        // Under DY, 21 is read as a bill, so there are no vouchers and the bill carries its
        // invoice INV42 and bank record R32.
        ArcCollectionDataDto bills = BusRelationHelper.getArcCollectionData(Arrays.asList(21L), "DY", false, false);
        bills.loadData();
        assertTrue(bills.getVoucherDtoList().isEmpty());
        ArcBillDto bill = bills.getBillDtoList().get(0);
        assertEquals("INV42", bill.getBillInvoices().iterator().next().getQueryObj().getString("invoice_no"));
        assertEquals("R32", bill.getBillBanks().iterator().next().getQueryObj().getString("eafc_file_code"));

        // Under FP only one of the two ids loads, and it is invoice 41.
        ArcCollectionDataDto invoices = BusRelationHelper.getArcCollectionData(Arrays.asList(41L, 11L), "FP", false, false);
        invoices.loadData();
        assertEquals(1, invoices.getVoucherDtoList().size());
        assertEquals("INV41", invoices.getVoucherDtoList().get(0).getQueryObj().getString("invoice_no"));
    }

    @Test
    void treeSelectionKeepsSubtreesOrAncestorsWithinDepth() {
        // The tree is root with a (child a1, grandchild a1x) and b (child b1).
        TreeNode root = new TreeNode(null, "root", "root");
        TreeNode a = new TreeNode("root", "a", "a");
        TreeNode a1 = new TreeNode("a", "a1", "a1");
        a1.addChild(new TreeNode("a1", "a1x", "a1x"));
        a.addChild(a1);
        TreeNode b = new TreeNode("root", "b", "b");
        b.addChild(new TreeNode("b", "b1", "b1"));
        root.addChild(a);
        root.addChild(b);
        // Selecting a within depth 2 keeps a and a1 but not a1x.
        assertEquals("a,a1", ids(TreeNodeUtil.getTreeNodeListByIds(root, Arrays.asList("a"), 2)));
        // Selecting a1 and b within depth 5 returns them with their ancestors in tree order,
        // without b's child b1.
        assertEquals("root,a,a1,b", ids(TreeNodeUtil.getTreeNodeListWithParentIds(root, Arrays.asList("a1", "b"), 5)));
        // a1x lies three levels under root, past depth 2, so nothing is returned.
        assertEquals("", ids(TreeNodeUtil.getTreeNodeListWithParentIds(root, Arrays.asList("a1x"), 2)));
    }

    @Test
    void datesParseStrictlyByTheirLength() {
        // A year-month string parses to the first day of that month.
        assertEquals("2024-03-01", DateUtils.formatDate(DateUtils.parseDate("2024-03")));
        // An impossible day such as 30 February gives null rather than rolling over, and slash
        // separators are rejected too.
        assertNull(DateUtils.parseDate("2024-02-30"));
        assertNull(DateUtils.parseDate("2024/03/01"));
    }

    @Test
    void allFieldSqlNamesEntryFieldsAndLeavesOutExcludes() {
        // Excludes name a top-level field (org) and one entry field (entryentity.fpy_fileurl).
        List<String> fields = Arrays.asList(EafcUtil.getAllFieldSql("fpy_third_print_task", "org", "entryentity.fpy_fileurl").split(","));
        assertTrue(fields.contains("billno") && fields.contains("entryentity.fpy_filename") && fields.contains("entryentity.seq"), fields.toString());
        // The entry's own name never appears, only its qualified fields.
        assertFalse(fields.contains("org") || fields.contains("entryentity") || fields.contains("entryentity.fpy_fileurl"), fields.toString());
    }

    @Test
    void cacheEntryIsGoneOnceExpired() throws Exception {
        // A ttl of 0 puts the deadline at the put time, so it has passed after the 20 ms sleep,
        // while the 60-second entry is still there.
        CacheHelper.put(CacheDbEnum.EAFC, "rules_short", "x", 0);
        CacheHelper.put(CacheDbEnum.EAFC, "rules_long", "y", 60);
        Thread.sleep(20);
        assertNull(CacheHelper.get(CacheDbEnum.EAFC, "rules_short"));
        assertEquals("y", CacheHelper.get(CacheDbEnum.EAFC, "rules_long"));
    }

    @Test
    void printMergesIntoOnePdfOrOnePerFileSkippingOtherFiles() throws Exception {
        // The PDF and PNG come from test resources; the txt file is there to show that files that
        // are neither PDF nor image are skipped.
        Path viewer = Paths.get("src/test/resources/viewer");
        upload("/p/a.pdf", Files.readAllBytes(viewer.resolve("a.pdf")));
        upload("/p/b.png", Files.readAllBytes(viewer.resolve("b.png")));
        upload("/p/t.txt", "text".getBytes("UTF-8"));
        // Bill 1 holds entries 11 (a.pdf) and 12 (t.txt); invoice 41 points at b.png and has no
        // file_name, so its name comes from the url.
        Store.load("{\"eafc_base_bill\":[{\"id\":1,\"eafc_file_code\":\"F1\",\"eafc_entryfile\":["
            + "{\"id\":11,\"eafc_fileurl\":\"/p/a.pdf\",\"eafc_filename\":\"a.pdf\"},{\"id\":12,\"eafc_fileurl\":\"/p/t.txt\",\"eafc_filename\":\"t.txt\"}]}],"
            + "\"eafc_invoice\":[{\"id\":41,\"eafc_file_code\":\"FP41\",\"download_url\":\"/p/b.png\"}]}");
        // The order is pdf, image, text, and the text entry drops out of both outputs.
        List<FilePrintServiceImpl.FileDto> all = Arrays.asList(dto(11, "eafc_base_bill"), dto(41, "eafc_invoice"), dto(12, "eafc_base_bill"));
        // Org 100 and user 5 feed the watermark check and the mark.
        FilePrintServiceImpl service = new FilePrintServiceImpl(100L, 5L);

        List<String> merged = service.printFileToPdf(all);
        assertEquals(1, merged.size());
        try (PDDocument doc = PDDocument.load(FileServiceFactory.getAttachmentFileService().getInputStream(merged.get(0)))) {
            // One page from a.pdf plus one page drawn for b.png; the txt adds nothing.
            assertEquals(2, doc.getNumberOfPages());
            // Without a watermark setting, the first page has no XObject resources.
            assertFalse(doc.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "no watermark unless configured");
        }
        JSONArray single = service.printFileToPdfNotMerge(all);
        // Two results in input order, with the txt skipped.
        assertEquals(2, single.size());
        assertEquals("F1|a.pdf|pdf", single.getJSONObject(0).getString("fileSign") + "|" + single.getJSONObject(0).getString("name")
            + "|" + single.getJSONObject(0).getString("ext"));
        assertEquals("FP41|b.png", single.getJSONObject(1).getString("fileSign") + "|" + single.getJSONObject(1).getString("name"));
        // The uploaded name swaps the extension, so b.png becomes b.pdf.
        assertTrue(single.getJSONObject(1).getString("cacheUrl").endsWith("/b.pdf"), single.toJSONString());
        // Input with nothing printable gives null rather than an empty list.
        assertNull(service.printFileToPdf(Arrays.asList(dto(12, "eafc_base_bill"))));

        // the system watermark, once configured, is drawn on every printed page
        Store.load("{\"eafc_global_params\":[{\"id\":1,\"eafc_configkey\":\"eafc_water_call_record\",\"eafc_configvalue\":\"内部资料\"}]}");
        String marked = service.printFileToPdf(all).get(0);
        try (PDDocument doc = PDDocument.load(FileServiceFactory.getAttachmentFileService().getInputStream(marked))) {
            // next() throws if the marked first page has no XObject, so this asserts that at least
            // one was added.
            assertNotNull(doc.getPage(0).getResources().getXObjectNames().iterator().next());
        }
    }

    /**
     * Stores the bytes at the given url, using its last path segment as the file name.
     */
    private static void upload(String url, byte[] bytes) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, url, new ByteArrayInputStream(bytes)));
    }

    /**
     * pk is an entry id for eafc_base_bill and an invoice id for eafc_invoice.
     */
    private static FilePrintServiceImpl.FileDto dto(long pk, String formId) {
        FilePrintServiceImpl.FileDto dto = new FilePrintServiceImpl.FileDto();
        dto.setPk(pk);
        dto.setFormId(formId);
        return dto;
    }
}
