/*
 * Writes an export tree to disk by recursion. Each node becomes a directory named after its
 * cleaned title inside its parent's directory. A node's files are downloaded there before its
 * children are handled, and the root node itself gets a directory under baseDir.
 */
package kd.eafc.common.helper;

import java.io.File;
import java.io.IOException;

import kd.bos.entity.tree.TreeNode;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.dto.tree.TreeNodeDataDto;
import kd.eafc.common.exception.EafcFileException;

/**
 * 按树在本地生成目录和文件: 每个节点一个目录(节点标题), 节点的文件放在自己的目录下
 */
public class FileHelper {

    private final String baseDir;

    public FileHelper(String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * @return 生成文件的根目录 baseDir
     */
    public File createFileByTree(TreeNode root) throws IOException, EafcFileException {
        File base = new File(baseDir);
        // Existing directories are reused.
        base.mkdirs();
        createNode(base, root);
        return base;
    }

    private void createNode(File parentDir, TreeNode node) throws IOException, EafcFileException {
        File dir = new File(parentDir, safeName(node.getText()));
        dir.mkdirs();
        if (node.getData() instanceof TreeNodeDataDto) {
            for (NodeFileInfo fileInfo : ((TreeNodeDataDto) node.getData()).getFileInfoList()) {
                String name = safeName(fileInfo.getFileName());
                File file = new File(dir, name);
                // Avoids overwriting a file of the same name: if x.pdf exists, the next names
                // tried are 1_x.pdf, 2_x.pdf and so on.
                for (int i = 1; file.exists(); i++) {
                    file = new File(dir, i + "_" + name);
                }
                // A download failure propagates and stops the whole walk, and files already
                // written stay in place.
                fileInfo.downloadFile(file, false);
            }
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                createNode(dir, child);
            }
        }
    }

    /**
     * 去掉文件名中不能用的字符
     */
    private static String safeName(String name) {
        String safe = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // Example: a/b:c becomes a_b_c; a blank name, . and .. all become _, so a title cannot
        // point outside its parent directory.
        return safe.isEmpty() || ".".equals(safe) || "..".equals(safe) ? "_" : safe;
    }
}
