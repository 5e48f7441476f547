/*
 * Runs the voucher download task end to end through the script runner and checks the zip it
 * writes. Each test points the standin.files property at a JUnit temp folder, empties the static
 * Store, feeds commands to a Runner, then reads the eafc_download_mag records the task left and
 * opens the zip named by each record's eafc_downloadurl inside that folder. The first test checks
 * the folder layout of the zip and, after deleting one source file, a failed run. The second runs
 * one task twice, without and then with the watermark setting, and compares one image entry.
 * VoucherViewExportTaskTest also uses readZip.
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
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.standin.data.Store;

/** Job 28: the voucher package download task, run from the runner. */
class VoucherDownloadTaskTest {

    @TempDir
    Path files;

    @AfterEach
    void restoreFileFolder() {
        // System properties are global to the JVM, so the folder setting is cleared after each
        // test and does not carry into the next one.
        System.clearProperty("standin.files");
    }

    @Test
    void zipsVoucherFilesWithBillsInvoicesAndReceipts() throws Exception {
        System.setProperty("standin.files", files.toString());
        // Store is static and shared, so it is emptied first; otherwise get(0) below could pick up
        // a record from an earlier test.
        Store.clear();
        // Printed output goes to a buffer that is never read; only the store and the zip are
        // checked here.
        Runner runner = new Runner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        runner.baseDir = Paths.get("src/test/resources/task").toAbsolutePath().toString();
        // The lines are kept in a list because the second-to-last line is run again below as the
        // task command, so job28.txt must keep that command in that position.
        List<String> script = Files.readAllLines(Paths.get(runner.baseDir, "job28.txt"), StandardCharsets.UTF_8);
        for (String line : script) {
            runner.runLine(line);
        }
        DynamicObject mag = Store.all("eafc_download_mag").get(0);
        // Success is status "2" with "文件已生成"; the failure case below expects "3" with "文件生成失败".
        assertEquals("2", mag.getString("eafc_taskstatus"));
        assertEquals("文件已生成", mag.getString("eafc_des_status"));
        assertTrue(mag.getString("eafc_name").startsWith("凭证导出_"));

        // substring(1) drops the URL's leading character; with a leading separator left in place,
        // Path.resolve would treat the URL as absolute and look outside the temp folder.
        Map<String, String> zip = readZip(files.resolve(mag.getString("eafc_downloadurl").substring(1)));
        // Paths nest as name/记/记_month/记_month plus the voucher number, so voucher 001 of March
        // becomes name/记/记_2025-03/记_2025-03001/v11.txt.
        String root = mag.getString("eafc_name") + "/记/记_2025-03/记_2025-03";
        assertEquals("content of v11", zip.get(root + "001/v11.txt"));
        assertEquals("content of b21", zip.get(root + "001/业务单据/b21.txt"));
        // The entry name differs from the source: content "i42" is stored as INV42/FP42.txt under
        // the bill's invoice folder.
        assertEquals("content of i42", zip.get(root + "001/业务单据/单据发票/INV42/FP42.txt"));
        assertEquals("content of r32", zip.get(root + "001/业务单据/单据回单/HD_R32/r32.txt"));
        assertEquals("content of r31", zip.get(root + "001/银行回单/HD_R31/r31.txt"));
        assertEquals("content of i41", zip.get(root + "001/凭证发票/INV41/FP41.txt"));
        assertEquals("content of v12", zip.get(mag.getString("eafc_name") + "/记/记_2025-04/记_2025-04002/v12.txt"));
        // readZip skips directories, so this counts files only: the seven checked above plus one
        // whose path is not asserted.
        assertEquals(8, zip.size());

        // a voucher file missing from the file service: the download fails with the error text
        Files.delete(files.resolve("eafc/t/v12.txt"));
        // The Store is not cleared, so this run adds a second record and the first stays at index
        // 0.
        runner.runLine(script.get(script.size() - 2));
        DynamicObject failed = Store.all("eafc_download_mag").get(1);
        assertEquals("3", failed.getString("eafc_taskstatus"));
        assertEquals("文件生成失败", failed.getString("eafc_des_status"));
        // The error text is passed as the failure message so it is shown when the check fails.
        assertTrue(failed.getString("eafc_errmsg").contains("v12.txt"), failed.getString("eafc_errmsg"));
    }

    /**
     * The same task runs twice on the viewer fixtures; only the second run has the user row and
     * the eafc_water_call_record setting, so only its image entry should differ from the uploaded
     * file.
     */
    @Test
    void marksExportedFilesWithTheOperatingUserOnlyWhenTheWatermarkIsOn() throws Exception {
        System.setProperty("standin.files", files.toString());
        Store.clear();
        Runner runner = new Runner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        runner.baseDir = Paths.get("src/test/resources/viewer").toAbsolutePath().toString();
        // The task parameters below repeat this user 5 and org 100.
        runner.runLine("context user=5 org=100");
        runner.runLine("data data.json");
        for (String url : new String[]{"v1_cover.pdf", "v1_attach.pdf", "v1_image.png", "b1_cover.pdf", "b1_attach.pdf",
            "b1_image.png", "r1.pdf", "r2.pdf", "i1.pdf", "i2.pdf", "c1.pdf", "c1_attach.pdf"}) {
            // Each of the twelve paths under /eafc/ is uploaded with b.png content if it ends in
            // .png, and with a.pdf content otherwise.
            runner.runLine("file " + (url.endsWith(".png") ? "b.png" : "a.pdf") + " /eafc/" + url);
        }
        String task = "task kd.eafc.fr.task.VoucherDownloadTask {\"PARAM_VOUCHERIDS\":[101],\"PARAM_OPTUSERID\":\"5\",\"PARAM_ORG_ID\":100}";
        runner.runLine(task);
        // Loaded without clearing, so the first run's record stays at index 0 and the second run's
        // record goes to index 1.
        Store.load("{\"bos_user\":[{\"id\":5,\"name\":\"张三\"}],"
            + "\"eafc_global_params\":[{\"id\":9,\"eafc_configkey\":\"eafc_water_call_record\",\"eafc_configvalue\":\"内部资料\"}]}");
        runner.runLine(task);
        List<DynamicObject> mags = Store.all("eafc_download_mag");
        // Read as UTF-8 text and trimmed, just as readZip reads entries, so the two are compared
        // on equal terms.
        String original = new String(Files.readAllBytes(Paths.get(runner.baseDir, "b.png")), StandardCharsets.UTF_8).trim();
        Map<String, String> plain = readZip(files.resolve(mags.get(0).getString("eafc_downloadurl").substring(1)));
        Map<String, String> marked = readZip(files.resolve(mags.get(1).getString("eafc_downloadurl").substring(1)));
        // get() throws if the plain zip has no entry ending in v1_image.png.
        String image = plain.keySet().stream().filter(name -> name.endsWith("v1_image.png")).findFirst().get();
        assertEquals(original, plain.get(image));
        // Entry paths begin with the record's eafc_name, which differs between the two runs, so
        // the prefix is swapped to find the same entry in the marked zip.
        String markedImage = marked.get(image.replace(mags.get(0).getString("eafc_name"), mags.get(1).getString("eafc_name")));
        // Only that the entry exists and changed is checked; the content of the mark is not.
        assertTrue(markedImage != null && !original.equals(markedImage));
    }

    /** The files of a zip (name to content). */
    static Map<String, String> readZip(Path zipFile) throws Exception {
        // A TreeMap keeps entry names sorted, and VoucherViewExportTaskTest compares its keySet
        // string in that order.
        Map<String, String> files = new TreeMap<>();
        // Names are decoded as UTF-8 because folder names hold Chinese text.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zipFile), StandardCharsets.UTF_8)) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (!e.isDirectory()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    // read returns -1 at the end of the current entry, which ends the loop for
                    // that entry.
                    for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                        out.write(buf, 0, n);
                    }
                    // Trimming makes a trailing newline in a fixture file irrelevant to the
                    // equality checks.
                    files.put(e.getName(), out.toString("UTF-8").trim());
                }
            }
        }
        return files;
    }
}
