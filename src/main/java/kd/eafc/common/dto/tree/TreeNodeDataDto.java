/*
 * Data attached to an export tree node: the files to write into that node's directory, added
 * through the live list.
 */
package kd.eafc.common.dto.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 导出树节点的数据: 节点目录下的文件
 */
public class TreeNodeDataDto {

    private final List<NodeFileInfo> fileInfoList = new ArrayList<>();

    public List<NodeFileInfo> getFileInfoList() {
        return fileInfoList;
    }
}
