package kd.eafc.fr.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;

/** Job 25: the export dialog eafc_view_export over a parent holding the viewer tree, and the export task it dispatches. */
class VoucherViewExportTaskTest {

    @TempDir
    Path files;

    @Test
    void exportsCheckedFilesOnly() throws Exception {
        System.setProperty("standin.files", files.toString());
        Store.clear();
        Runner runner = new Runner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        runner.baseDir = Paths.get("src/test/resources/task").toAbsolutePath().toString();
        for (String line : Files.readAllLines(Paths.get(runner.baseDir, "job25.txt"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("task") && !line.startsWith("rows")) {
                runner.runLine(line);
            }
        }
        TreeNode root = new TreeNode("", "r_root", "凭证 (2)");
        TreeNode cover = node(root, "a_111", "记-001", "1");
        node(node(cover, "g_inv", "凭证-发票 (1)", null), "b_41", "INV41", "3");
        node(node(cover, "g_app", "凭证-附件 (1)", null), "d_112", "附件", "11");
        node(root, "e_121", "记-002", "1");
        FormShowParameter pp = new FormShowParameter();
        pp.setFormId("eafc_test_tree_parent");
        FormView parent = (FormView) FormHost.open(pp, null);
        parent.getPageCache().put("eafc_voucher_view_root_node_key", SerializationUtils.toJsonString(root));
        TreeView tree = parent.getControl("eafc_treeviewap");

        tree.treeNodeCheck(Arrays.asList("b_41", "e_121"));
        assertEquals("[记-001/i41.txt, 记-001/v11.txt, 记-002/v12.txt]", export(parent, "1").keySet().toString());
        assertEquals("[记-001/v11.txt, 记-001/凭证-发票/i41.txt, 记-002/v12.txt]", export(parent, "2").keySet().toString());

        tree.treeNodeCheck(Collections.emptyList());
        FormShowParameter dp = new FormShowParameter();
        dp.setFormId("eafc_view_export");
        FormView dialog = (FormView) FormHost.open(dp, parent);
        dialog.invokeOperation("export");
        assertTrue(dialog.log().toString().contains("没有选择要导出的数据，请先勾选要导出的文件!"), dialog.log().toString());
        assertTrue(dialog.isClosed());
        assertEquals(2, Store.all("eafc_download_mag").size());
    }

    /** Opens the dialog, exports with that type; returns the files of the uploaded zip. */
    private Map<String, String> export(FormView parent, String exportType) throws Exception {
        FormShowParameter dp = new FormShowParameter();
        dp.setFormId("eafc_view_export");
        FormView dialog = (FormView) FormHost.open(dp, parent);
        dialog.getModel().setValue("eafc_radiogroupfield", exportType);
        dialog.invokeOperation("export");
        assertTrue(dialog.log().contains("returnDataToParent \"success\""), dialog.log().toString());
        assertTrue(dialog.isClosed());
        List<DynamicObject> mags = Store.all("eafc_download_mag");
        DynamicObject mag = mags.get(mags.size() - 1);
        assertEquals("文件已生成", mag.getString("eafc_des_status"));
        assertTrue(mag.getString("eafc_name").startsWith("批量调阅导出_"));
        return VoucherDownloadTaskTest.readZip(files.resolve(mag.getString("eafc_downloadurl").substring(1)));
    }

    private static TreeNode node(TreeNode parent, String id, String text, String type) {
        TreeNode node = new TreeNode(parent.getId(), id, text);
        node.setType(type);
        parent.addChild(node);
        return node;
    }
}
