/*
 * Provides file helpers: a local download directory under the JVM temp directory, recursive
 * deletion confined to a root directory, extension lookup, and mapping a file-service url to a
 * real path.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileUtils {

    private static final Log logger = LogFactory.getLog(FileUtils.class);

    /**
     * 本地临时下载目录
     */
    public static String getDownLoadDir(String name) {
        // The path sits under a fixed subfolder of java.io.tmpdir, and the directory is not
        // created here.
        return System.getProperty("java.io.tmpdir") + File.separator + "KINGDEE_EAFC_DOWNLOAD" + File.separator + name;
    }

    /**
     * 返回文件句柄, 不创建文件
     */
    public static File createNewFile(String path) {
        return new File(path);
    }

    /**
     * 递归删除 dir, 只删除 rootPath 之内的文件
     */
    public static void removeChildrenSafe(String rootPath, File dir) throws IOException {
        // Both paths are made canonical first, so .. segments and symbolic links are resolved
        // before the check. A directory reached through a link that leads outside root is
        // therefore refused.
        File root = new File(rootPath).getCanonicalFile();
        File target = dir.getCanonicalFile();
        // Path.startsWith compares whole name elements, so /data/ab does not count as inside
        // /data/a.
        if (!target.toPath().startsWith(root.toPath())) {
            logger.warn("拒绝删除目录之外的文件:" + target.getAbsolutePath());
            return;
        }
        // Children are removed first because File.delete fails on a non-empty directory. For a
        // plain file, listFiles returns null and the loop is skipped.
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                removeChildrenSafe(rootPath, child);
            }
        }
        // A failed delete is logged, and the walk goes on with the remaining files.
        if (!target.delete()) {
            logger.warn("删除文件失败:" + target.getAbsolutePath());
        }
    }

    /**
     * ofd 文件的预览地址; 没有 ofd 转换服务, 原样返回
     */
    public static String getOfdToPdfUrl(String url) {
        // The url is returned unchanged.
        return url;
    }

    public static String getFileTypeByUrl(String url) {
        return StringUtil.getFileExt(url);
    }

    public static String getRealPath(String url) {
        return FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
    }
}
