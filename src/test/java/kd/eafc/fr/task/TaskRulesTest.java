/*
 * Checks download zips from VoucherDownloadTask and FormViewExportService, with files stored in a
 * temporary folder through the standin.files property. Results are read from eafc_download_mag
 * records and from zip contents read by VoucherDownloadTaskTest.readZip. The first test replays
 * the job28 script, adds a contract and a second bill, then reruns the task under a 10-byte upload
 * limit. The second builds a viewer tree by hand, exports its checked nodes, then exports again
 * after giving a node text that climbs out of the export folder. restore clears both properties
 * after every test.
 */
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.runner.Runner;
import kd.bos.standin.data.Store;
import kd.eafc.fr.service.FormViewExportService;

/** Rules of the download tasks (jobs 25, 28) and the viewer's export service, beyond their plain runs. */
class TaskRulesTest {

    @TempDir
    Path files;

    @AfterEach
    void restore() {
        // maxUploadSize is set only by the first test, and clearing it keeps the limit from
        // reaching later tests.
        System.clearProperty("standin.files");
        System.clearProperty("standin.maxUploadSize");
    }

    @Test
    void downloadAddsCustomTypeFoldersKeepsSameNamedFilesAndRefusesTooLargeZips() throws Exception {
        System.setProperty("standin.files", files.toString());
        Store.clear();
        Runner runner = new Runner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        // Script lines and data files are resolved against this folder.
        runner.baseDir = Paths.get("src/test/resources/task").toAbsolutePath().toString();
        List<String> script = Files.readAllLines(Paths.get(runner.baseDir, "job28.txt"), StandardCharsets.UTF_8);
        // Replays all of job28.txt except its last two lines. The test then runs its own task line
        // once more data is loaded.
        for (String line : script.subList(0, script.size() - 2)) {
            runner.runLine(line);
        }
        // a contract linked to voucher 11 (custom business type tied to vouchers) and a second bill with a file of the same name
        Store.load("{\"eafc_business_type\":[{\"id\":5,\"number\":\"HT\",\"name\":\"合同\",\"eafc_billid\":\"fpy_contract\",\"fpy_rel_voucher\":true}],"
            + "\"eafc_base_bill\":[{\"id\":51,\"eafc_business\":5},{\"id\":22,\"eafc_business\":2}],"
            + "\"fpy_contract\":[{\"id\":51,\"eafc_business\":5,\"eafc_billname\":\"采购合同\",\"eafc_billno\":\"HT-51\","
            + "\"eafc_entryfile\":[{\"id\":511,\"eafc_fileurl\":\"/eafc/t/i41.txt\",\"eafc_filename\":\"c51.txt\"}]}],"
            + "\"fpy_business_relation\":[{\"id\":1,\"fpy_parent_pk\":11,\"fpy_parent_busnum\":\"PZ\",\"fpy_child_pk\":51}],"
            + "\"eafc_bill\":[{\"id\":22,\"eafc_business\":2,\"eafc_billno\":\"BX-22\",\"eafc_entryfile\":[{"
            + "\"id\":221,\"eafc_fileurl\":\"/eafc/t/v12.txt\",\"eafc_filename\":\"b21.txt\"}]}],"
            + "\"eafc_voucher_bill\":[{\"id\":2,\"eafc_voucherid\":11,\"eafc_billid\":22}]}");
        String task = "task kd.eafc.fr.task.VoucherDownloadTask {\"PARAM_VOUCHERIDS\":[11],\"PARAM_OPTUSERID\":\"5\",\"PARAM_ORG_ID\":100}";
        runner.runLine(task);

        DynamicObject mag = Store.all("eafc_download_mag").get(0);
        assertEquals("2", mag.getString("eafc_taskstatus"), mag.getString("eafc_errmsg"));
        // The download URL starts with "/", which substring(1) drops so the path resolves inside
        // the temporary folder.
        Map<String, String> zip = VoucherDownloadTaskTest.readZip(files.resolve(mag.getString("eafc_downloadurl").substring(1)));
        String dir = mag.getString("eafc_name") + "/记/记_2025-03/记_2025-03001/";
        // The contract's file is placed under its type name, then a name-number folder, and saved
        // as c51.txt even though it is stored as i41.txt.
        assertEquals("content of i41", zip.get(dir + "合同/采购合同-HT-51/c51.txt"), zip.keySet().toString());
        // The two b21.txt files share a folder. One keeps its name and the other gets the prefix
        // 1_. Sets are compared because the test does not fix which bill gets which name.
        assertEquals(new HashSet<>(Arrays.asList("content of b21", "content of v12")),
            new HashSet<>(Arrays.asList(zip.get(dir + "业务单据/b21.txt"), zip.get(dir + "业务单据/1_b21.txt"))), zip.keySet().toString());

        // With a 10-byte limit the zip is too large, so the rerun's record ends in status 3 with
        // its process at 100%.
        System.setProperty("standin.maxUploadSize", "10");
        runner.runLine(task);
        DynamicObject refused = Store.all("eafc_download_mag").get(1);
        assertEquals("3|文件生成失败|100%", refused.getString("eafc_taskstatus") + "|" + refused.getString("eafc_des_status")
            + "|" + refused.getString("eafc_taskprocess"));
        assertTrue(refused.getString("eafc_errmsg").startsWith("最大上传文件大小为:10 b"), refused.getString("eafc_errmsg"));
    }

    @Test
    void exportServiceRunsTheTaskOnCheckedNodesAndRefusesEscapingNames() throws Exception {
        System.setProperty("standin.files", files.toString());
        Store.clear();
        Runner runner = new Runner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        // Unlike the first test, this one sets user 5 and org 100 through a context line.
        runner.runLine("context user=5 org=100 tenant=t1");
        runner.baseDir = Paths.get("src/test/resources/task").toAbsolutePath().toString();
        // Loads archive.json, then puts each local file in the file service at the path that
        // follows it.
        for (String line : new String[] {"data archive.json", "file files/v11.txt /eafc/t/v11.txt", "file files/v11b.txt /eafc/t/v11b.txt",
            "file files/b21.txt /eafc/t/b21.txt", "file files/i41.txt /eafc/t/i41.txt"}) {
            runner.runLine(line);
        }
        // the viewer's tree: a voucher cover with a bill category, a bill cover, an invoice and an unchecked attachment
        TreeNode root = node(null, "v_root", "root", null);
        TreeNode cover = node(root, "V_111", "记-001", "1");
        TreeNode category = node(cover, "cat", "报销单 (1)", null);
        node(category, "B_211", "BX-21", "2");
        node(cover, "I_41", "INV41", "3");
        node(cover, "O_112", "附件", "11");
        // O_112 is not checked, so its attachment is left out.
        JSONArray checked = checked("v_root", "V_111", "cat", "B_211", "I_41");

        // The returned task id is kept as the download record's billno.
        String taskId = new FormViewExportService().createExportFileTask(root, checked, 2);
        DynamicObject mag = Store.all("eafc_download_mag").get(0);
        assertEquals(taskId, mag.getString("billno"));
        assertEquals("2", mag.getString("eafc_taskstatus"), mag.getString("eafc_errmsg"));
        // The voucher file and the invoice file sit directly under the cover text. The bill file
        // sits under the group text with its count dropped, so "报销单 (1)" becomes 报销单, then under
        // the bill text BX-21.
        assertEquals("[记-001/i41.txt, 记-001/v11.txt, 记-001/报销单/BX-21/b21.txt]",
            VoucherDownloadTaskTest.readZip(files.resolve(mag.getString("eafc_downloadurl").substring(1))).keySet().toString());

        // Once the cover text climbs out of the export folder, the second task fails, and its
        // error names the text.
        cover.setText("../../记-001");
        new FormViewExportService().createExportFileTask(root, checked, 2);
        DynamicObject refused = Store.all("eafc_download_mag").get(1);
        assertEquals("3|文件生成失败", refused.getString("eafc_taskstatus") + "|" + refused.getString("eafc_des_status"));
        assertTrue(refused.getString("eafc_errmsg").contains("文件路径超出导出目录:../../记-001"), refused.getString("eafc_errmsg"));
    }

    private static TreeNode node(TreeNode parent, String id, String text, String type) {
        // The constructor takes the parent's id, the node's own id and its text. A root has a null
        // parent id.
        TreeNode node = new TreeNode(parent == null ? null : parent.getId(), id, text);
        node.setType(type);
        if (parent != null) {
            // Linking the child lets the service walk the tree from the root.
            parent.addChild(node);
        }
        return node;
    }

    private static JSONArray checked(String... ids) {
        // Each checked node is an object holding only its id.
        JSONArray nodes = new JSONArray();
        for (String id : ids) {
            JSONObject node = new JSONObject();
            node.put("id", id);
            nodes.add(node);
        }
        return nodes;
    }
}
