/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.fileservice;

public class FileServiceExt {

    /** The local path of a file url. */
    public String getRealPath(String url) {
        return FileService.file(url).toString();
    }
}
