/*
 * Builds the url and type map that a preview control takes for an attachment.
 */
package kd.eafc.common.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件预览地址
 */
public class UrlServiceUtils {

    /**
     * 预览地址和文件类型：url、type，交给预览控件
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String url, String fileType, Object previewParam, String formId) {
        Map<String, String> map = new HashMap<>(4);
        map.put("url", url);
        // With no file type given, the type is the url text after its last dot, lower-cased:
        // x/Report.PDF gives pdf, and a url with no dot gives an empty type.
        map.put("type", StringUtils.isBlank(fileType) ? StringUtils.substringAfterLast(url, ".").toLowerCase() : fileType.toLowerCase());
        return map;
    }

    /**
     * Lets the type come from the url's extension.
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String url, String formId) {
        return getAttachmentPreviewUrlAndType(url, null, null, formId);
    }
}
