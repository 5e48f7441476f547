/*
 * Zips the contents of a directory, not the directory itself, with entry names relative to it. A
 * subdirectory is written as an entry ending in / and then followed by its contents.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * 把目录 sourceDir 下的文件和子目录(按相对路径)压缩到 zipPath
     */
    public static void zipFiles(String sourceDir, String zipPath) throws IOException {
        File source = new File(sourceDir);
        try (OutputStream out = Files.newOutputStream(new File(zipPath).toPath());
             ZipOutputStream zip = new ZipOutputStream(out)) {
            // A missing source, or one that is not a directory, gives null here and produces an
            // empty zip file.
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(zip, child, child.getName());
                }
            }
        }
    }

    private static void addEntry(ZipOutputStream zip, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            // Writing an explicit directory entry keeps empty folders in the archive.
            zip.putNextEntry(new ZipEntry(entryName + "/"));
            zip.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Entry names are joined with / whatever the operating system's separator is,
                    // as zip entry paths expect, giving names such as docs/sub/a.pdf.
                    addEntry(zip, child, entryName + "/" + child.getName());
                }
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(entryName));
        // Streams the file into the open entry. closeEntry must follow before the next
        // putNextEntry.
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }
}
