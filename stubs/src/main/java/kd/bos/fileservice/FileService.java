/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Files kept in a local folder (system property standin.files, default target/standin-files); a file's url is its
 * path under that folder, e.g. /eafc/a.pdf.
 */
public class FileService {

    private final FileServiceExt ext = new FileServiceExt();

    static Path file(String url) {
        String root = System.getProperty("standin.files", "target/standin-files");
        return Paths.get(root, url.startsWith("/") ? url.substring(1) : url).toAbsolutePath();
    }

    /** Stores the item's content at its path (or beside it, as name(n).ext, when it exists and that is asked); returns the url. */
    public String upload(FileItem item) {
        String url = item.getPath();
        int dot = url.lastIndexOf('.') > url.lastIndexOf('/') ? url.lastIndexOf('.') : url.length();
        for (int n = 1; item.isCreateNewFileWhenExists() && Files.exists(file(url)); n++) {
            url = item.getPath().substring(0, dot) + "(" + n + ")" + item.getPath().substring(dot);
        }
        try {
            Files.createDirectories(file(url).getParent());
            Files.copy(item.getInputStream(), file(url), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return Files.exists(file(url));
    }

    /** Largest upload in bytes (system property standin.maxUploadSize, default 100 MB). */
    public long maxUploadSize() {
        return Long.getLong("standin.maxUploadSize", 100L * 1024 * 1024);
    }

    public FileServiceExt getFileServiceExt() {
        return ext;
    }
}
