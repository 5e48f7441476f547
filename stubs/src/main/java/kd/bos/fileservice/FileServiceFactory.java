/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
