/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.fileservice;

public class FileServiceExt {

    /** The real (decrypted) address of a file url: the stand-in keeps urls plain, so the url itself. */
    public String getRealPath(String url) {
        return url;
    }
}
