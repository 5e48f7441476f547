/*
 * Produces watermarked copies of stored files and keeps them in the file service for reuse. For
 * each url, the copy's path is an MD5 of the user id, remark, watermark JSON and decoded source,
 * so the same four inputs always map to the same copy and a later call reuses it. A missing copy
 * is made in three steps: download to a temp file, draw the text in place, then upload. A failure
 * is logged for that file only and the remaining urls are still processed.
 */
package kd.eafc.common.service.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.util.EncryptUtil;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 水印调阅：文件加水印后的副本保存在文件服务中，同一用户、备注、水印、文件再次调阅时直接取已有副本
 */
public class WaterCallRecordServiceImpl {
    private static final Log log = LogFactory.getLog(WaterCallRecordServiceImpl.class);

    private static final String WATER_MARK_DIR = "/eafc/watermark/";

    /**
     * @return 原文件地址 -> 加水印文件地址（没有生成的文件不在其中）
     */
    public Map<String, String> getFileByDbCache(Long userId, String remark, String waterMarkJson, List<String> urls) {
        // Insertion order keeps the results in the order of the urls. A url whose copy fails is
        // left out rather than mapped to null.
        Map<String, String> result = new LinkedHashMap<>();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The text joins the text key of the watermark JSON, the user's name and the remark,
        // skipping any blank part. For example, text A with user name U and a blank remark gives A
        // U.
        String text = PrintWaterMarkHelper.joinText(JSON.parseObject(waterMarkJson).getString("text"),
                PrintWaterMarkHelper.getUserName(userId), remark);
        for (String url : urls) {
            String source = decode(url);
            String ext = StringUtils.substringAfterLast(source, ".");
            // The remark and the JSON are part of the hash, so changing either one yields a new
            // copy instead of reusing an old one.
            String markUrl = WATER_MARK_DIR + EncryptUtil.accessMd5(userId + "|" + remark + "|" + waterMarkJson + "|" + source) + "." + ext;
            try {
                if (!fileService.exists(markUrl)) {
                    File temp = File.createTempFile("eafc_water", "." + ext);
                    try (InputStream in = fileService.getInputStream(source)) {
                        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        PrintWaterMarkHelper.addWaterMark(temp, text);
                        try (InputStream marked = new FileInputStream(temp)) {
                            // The path returned by upload replaces markUrl, so the result holds
                            // the location where the file service actually stored the copy.
                            markUrl = fileService.upload(new FileItem(StringUtils.substringAfterLast(markUrl, "/"), markUrl, marked));
                        }
                    } finally {
                        // The temp file is removed whether marking and upload succeed or not.
                        Files.deleteIfExists(temp.toPath());
                    }
                }
                result.put(url, markUrl);
            } catch (IOException | RuntimeException e) {
                log.error("文件加水印失败：" + url, e);
            }
        }
        return result;
    }

    private static String decode(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this fallback to the raw url exists only to
            // satisfy the checked exception.
            return url;
        }
    }
}
