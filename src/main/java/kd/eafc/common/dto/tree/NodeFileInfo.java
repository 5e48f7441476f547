/*
 * Describes one file to export from a tree node. It copies that file from the file service into a
 * local file and adds a watermark when a helper is given.
 */
package kd.eafc.common.dto.tree;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.fileservice.FileService;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

/**
 * 树节点上的文件: 文件服务地址和导出时的文件名
 */
public class NodeFileInfo {

    private final FileService fileService;

    private final PrintWaterMarkHelper markHelper;

    private final String fileUrl;

    private final String fileName;

    public NodeFileInfo(FileService fileService, PrintWaterMarkHelper markHelper, String fileUrl, String fileName) {
        this.fileService = fileService;
        this.markHelper = markHelper;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * 从文件服务下载到 target(覆盖), 有水印设置时加水印; 文件服务中没有该文件时抛出 EafcFileException
     *
     * @param flag 调用方均传 false, 不影响下载
     */
    public void downloadFile(File target, boolean flag) throws IOException, EafcFileException {
        // The message names both the file and its URL, so a missing export entry can be
        // identified.
        if (fileUrl == null || !fileService.exists(fileUrl)) {
            throw new EafcFileException("文件不存在:" + fileName + "(" + fileUrl + ")");
        }
        // try-with-resources closes the stream; an existing target file is overwritten.
        try (InputStream in = fileService.getInputStream(fileUrl)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The watermark is applied after the copy and only to the local target file.
        if (markHelper != null) {
            markHelper.addWaterMark(target);
        }
    }
}
