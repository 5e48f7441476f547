/*
 * Draws watermark text onto images and PDF pages, overwriting the file in place. The text comes
 * from a value configured per form id through ConfigHelper, joined with the user's name. An
 * instance fixes its text at construction, while the static addWaterMark takes the text directly.
 * Each PDF page gets one transparent image layer sized to its media box, and other files are
 * redrawn through ImageIO when a reader exists for their extension. Both paths share the same
 * tiled, rotated drawing.
 */
package kd.eafc.common.watermask;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.watermark.WaterMark;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.helper.ConfigHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * 水印：设置来自全局参数 eafc_global_params（配置项 = 表单标识，配置值 = 水印文字），水印画在图片和 PDF 上。
 */
public class PrintWaterMarkHelper {

    public static final String WATER_MARK_FORM = "eafc_water_call_record";

    private final String text;

    public PrintWaterMarkHelper(String formId, Long userId) {
        WaterMark waterMark = getWaterMarkInfoFromSetting(formId);
        // Joins the setting's text and the user name, skipping whichever is null or blank. With
        // neither present, the text is empty.
        this.text = joinText(waterMark == null ? null : waterMark.getText(), getUserName(userId), null);
    }

    /**
     * 组织是否开启了系统水印（配置了水印文字即开启）
     */
    public static boolean isOnSysWatermark(Long orgId) {
        return getWaterMarkInfoFromSetting(WATER_MARK_FORM) != null;
    }

    /**
     * 表单的水印设置，未设置时为 null
     */
    public static WaterMark getWaterMarkInfoFromSetting(String formId) {
        String value = ConfigHelper.getValue(formId);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // Only the text is filled in, taken from the configured value.
        WaterMark waterMark = new WaterMark();
        waterMark.setText(value);
        return waterMark;
    }

    /**
     * 给文件加水印（原地），图片和 PDF 之外的文件不变
     */
    public void addWaterMark(File file) throws IOException {
        addWaterMark(file, text);
    }

    public static void addWaterMark(File file, String text) throws IOException {
        // The file type is decided by the lower-cased extension alone. A name without a dot gives
        // an empty extension.
        String ext = StringUtils.substringAfterLast(file.getName(), ".").toLowerCase();
        if ("pdf".equals(ext)) {
            // The whole file is read into memory first, so the document does not depend on the
            // file while save overwrites it below.
            try (PDDocument doc = PDDocument.load(Files.readAllBytes(file.toPath()))) {
                for (PDPage page : doc.getPages()) {
                    PDRectangle box = page.getMediaBox();
                    // The layer has one pixel per PDF unit of the media box, truncated to whole
                    // units. For example, 595.3 x 841.9 gives 595 x 841.
                    BufferedImage layer = new BufferedImage((int) box.getWidth(), (int) box.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    drawText(layer, text);
                    PDImageXObject image = LosslessFactory.createFromImage(doc, layer);
                    // Append mode keeps the existing page content. The last true resets the
                    // graphics state, so transforms left by earlier content do not shift the
                    // watermark.
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                        // The layer is drawn at the media box origin at full size, so it covers
                        // the whole page.
                        cs.drawImage(image, box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
                    }
                }
                doc.save(file);
            }
            return;
        }
        // The image is read only when ImageIO has a reader for the extension. When read returns
        // null, the file is left unchanged.
        BufferedImage image = ImageIO.getImageReadersBySuffix(ext).hasNext() ? ImageIO.read(file) : null;
        if (image != null) {
            drawText(image, text);
            // The image is written back over the original with the same extension as its format.
            ImageIO.write(image, ext, file);
        }
    }

    /**
     * 斜向平铺水印文字
     */
    private static void drawText(BufferedImage image, String text) {
        int width = image.getWidth();
        int height = image.getHeight();
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Text is drawn at 0.35 opacity over the existing pixels.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
        g.setColor(Color.GRAY);
        // Font size is one twentieth of the shorter side, but at least 12. A 600 x 800 image gives
        // 30, and a 200 x 200 image gives 12.
        int size = Math.max(12, Math.min(width, height) / 20);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        // The rotation turns around the centre, so the loops below run from minus one to plus two
        // image sizes in each direction to fill the corners after turning.
        g.rotate(Math.toRadians(-30), width / 2.0, height / 2.0);
        // The horizontal step is the text width, at least one font size, plus a gap of three font
        // sizes, and rows are five font sizes apart. With size 30 and text 200 wide, the step is
        // 290.
        int step = Math.max(g.getFontMetrics().stringWidth(text), size) + size * 3;
        for (int y = -height; y < height * 2; y += size * 5) {
            for (int x = -width; x < width * 2; x += step) {
                g.drawString(text, x, y);
            }
        }
        g.dispose();
    }

    public static String joinText(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (StringUtils.isNotBlank(part)) {
                // Non-blank parts are joined by single spaces. For example, ("A", null, " ", "B")
                // gives "A B", and all-blank parts give an empty string.
                sb.append(sb.length() > 0 ? " " : "").append(part);
            }
        }
        return sb.toString();
    }

    public static String getUserName(Long userId) {
        DynamicObject user = userId == null ? null
                : QueryServiceHelper.queryOne("bos_user", "name", new QFilter("id", "=", userId).toArray());
        return user == null ? null : user.getString("name");
    }
}
