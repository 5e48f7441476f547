/*
 * Runs the job25.txt script, which drives the viewer's eafc_view_export dialog and the export task
 * it starts, and checks both the dialog's printed output and the two zips the task produced. The
 * zip names are compared as one sorted list string per download record, and their content is not
 * checked.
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
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.standin.data.Store;

/** Job 25: the viewer's export dialog eafc_view_export and the export task it dispatches, run from the runner. */
class VoucherViewExportTaskTest {

    @TempDir
    Path files;

    @AfterEach
    void restoreFileFolder() {
        System.clearProperty("standin.files");
    }

    @Test
    void exportsCheckedFilesOnly() throws Exception {
        System.setProperty("standin.files", files.toString());
        Store.clear();
        // Unlike the download test, the output is kept here because the dialog's messages are
        // asserted from it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Runner runner = new Runner(new PrintStream(out, true, "UTF-8"));
        runner.baseDir = Paths.get("src/test/resources/task").toAbsolutePath().toString();
        runner.runScript(new String(Files.readAllBytes(Paths.get(runner.baseDir, "job25.txt")), StandardCharsets.UTF_8));
        String printed = out.toString("UTF-8");
        // With nothing checked, the dialog must show the message and then close, printed on the
        // next indented line.
        assertTrue(printed.contains("[eafc_view_export] message: 没有选择要导出的数据，请先勾选要导出的文件!\n  [eafc_view_export] close"), printed);
        assertTrue(printed.contains("[eafc_view_export] returnDataToParent \"success\""), printed);

        List<DynamicObject> mags = Store.all("eafc_download_mag");
        // The script exports twice, so there are exactly two records and each gets its own zip.
        assertEquals(2, mags.size());
        // The first export puts every file flat under its voucher folder; the second nests bills
        // under 报销单 and their receipts under 单据-回单. TreeMap order puts ASCII names such as v11.txt
        // before the Chinese folder names.
        assertEquals("[记-001/b21.txt, 记-001/i41.txt, 记-001/r32.txt, 记-001/v11.txt, 记-002/v12.txt]", zip(mags.get(0)));
        assertEquals("[记-001/v11.txt, 记-001/凭证-发票/i41.txt, 记-001/报销单/b21.txt, 记-001/报销单/单据-回单/r32.txt, 记-002/v12.txt]",
            zip(mags.get(1)));
    }

    /** The file names in the zip of a finished download record. */
    private String zip(DynamicObject mag) throws Exception {
        // Each record must be a finished success whose name carries the export prefix before its
        // file list is read.
        assertEquals("2", mag.getString("eafc_taskstatus"));
        assertEquals("文件已生成", mag.getString("eafc_des_status"));
        assertTrue(mag.getString("eafc_name").startsWith("批量调阅导出_"));
        // The file path comes from eafc_downloadurl with its first character dropped, as in the
        // download test; only the entry names are returned.
        return VoucherDownloadTaskTest.readZip(files.resolve(mag.getString("eafc_downloadurl").substring(1))).keySet().toString();
    }
}
