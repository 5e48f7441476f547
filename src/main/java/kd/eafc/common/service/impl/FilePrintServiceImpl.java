/*
 * Turns archive and invoice attachments into PDFs for printing and uploads the results to the
 * attachment file service. Both public methods take FileDto entries. loadFile resolves each entry
 * to a PrintFile (url, name, sign) from either the invoice record or an archive attachment row.
 * toPdf downloads the file to a temp file, watermarks it when the org's system watermark is on,
 * and opens PDFs or draws images into a PDDocument. upload saves a document and returns the stored
 * path. orgId and userId are fixed at construction and feed only the watermark check and the
 * watermark user.
 */
package kd.eafc.common.service.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * 档案文件打印：每个文件转成 PDF（PDF 原样，图片放到一页上），开启系统水印时加水印，合并或逐个放到文件服务的打印目录
 */
public class FilePrintServiceImpl {
    private static final Log log = LogFactory.getLog(FilePrintServiceImpl.class);

    /**
     * Root folder for print output; upload puts each file under its own random subfolder, so two
     * outputs with the same name land in different folders.
     */
    private static final String PRINT_DIR = "/eafc/print/";

    /**
     * Organisation whose system watermark switch toPdf checks for every file.
     */
    private final long orgId;

    /**
     * User passed to the watermark helper when a file is marked.
     */
    private final long userId;

    public FilePrintServiceImpl(long orgId, long userId) {
        this.orgId = orgId;
        this.userId = userId;
    }

    /**
     * 文件合并成一个 PDF
     *
     * @return 合并后 PDF 的地址；没有可打印的文件时为 null
     */
    public List<String> printFileToPdf(List<FileDto> fileDtos) throws IOException {
        // Keeps every source document that was appended, so the finally block can close them only
        // after upload has saved merged, because appended pages share resources with their
        // sources.
        List<PDDocument> docs = new ArrayList<>();
        try (PDDocument merged = new PDDocument()) {
            PDFMergerUtility merger = new PDFMergerUtility();
            for (FileDto fileDto : fileDtos) {
                // loadFile gives null for a missing record or a blank url, and toPdf passes that
                // null through, so such files and unsupported types are skipped instead of failing
                // the batch.
                PDDocument doc = toPdf(loadFile(fileDto));
                if (doc != null) {
                    docs.add(doc);
                    merger.appendDocument(merged, doc);
                }
            }
            // If only a txt entry is given, nothing is appended and the caller gets null, not an
            // empty list.
            if (docs.isEmpty()) {
                return null;
            }
            // The single merged file is named by a random UUID without dashes, so this list always
            // has exactly one element.
            return Collections.singletonList(upload(merged, UUID.randomUUID().toString().replace("-", "") + ".pdf"));
        } finally {
            for (PDDocument doc : docs) {
                doc.close();
            }
        }
    }

    /**
     * 文件逐个转成 PDF
     *
     * @return 每个文件一项：fileSign、name、ext、cacheUrl
     */
    public JSONArray printFileToPdfNotMerge(List<FileDto> fileDtos) throws IOException {
        // Unlike the merged variant, this returns an empty array, never null, when nothing is
        // printable.
        JSONArray fileInfoArray = new JSONArray();
        for (FileDto fileDto : fileDtos) {
            PrintFile file = loadFile(fileDto);
            // try-with-resources accepts a null resource, so skipped files need no extra handling,
            // and each document is closed right after its own upload.
            try (PDDocument doc = toPdf(file)) {
                if (doc == null) {
                    continue;
                }
                JSONObject fileInfo = new JSONObject();
                fileInfo.put("fileSign", file.sign);
                fileInfo.put("name", file.name);
                fileInfo.put("ext", "pdf");
                // Keeps the source base name with a pdf extension, so b.png becomes b.pdf; a name
                // without a dot stays whole, because substringBeforeLast returns its input when
                // the separator is absent, so scan becomes scan.pdf.
                fileInfo.put("cacheUrl", upload(doc, StringUtils.substringBeforeLast(file.name, ".") + ".pdf"));
                fileInfoArray.add(fileInfo);
            }
        }
        return fileInfoArray;
    }

    /**
     * 发票取发票文件；档案（eafc_base_bill）的 pk 是附件分录 eafc_entryfile 的 id
     */
    private PrintFile loadFile(FileDto fileDto) {
        PrintFile file = new PrintFile();
        // An invoice is loaded by its own key; any other formId is read as an archive attachment
        // entry id.
        if ("eafc_invoice".equals(fileDto.getFormId())) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(fileDto.getPk(), "eafc_invoice");
            if (invoice == null) {
                return null;
            }
            // download_url wins, and snapshot_url is used only when it is blank; without a
            // file_name, the name is the last path segment of the url.
            file.url = StringUtils.defaultIfBlank(invoice.getString("download_url"), invoice.getString("snapshot_url"));
            file.name = StringUtils.defaultIfBlank(invoice.getString("file_name"), StringUtils.substringAfterLast(file.url, "/"));
            file.sign = invoice.getString("eafc_file_code");
        } else {
            // The archive bill is found through its attachment entry, so pk here is an
            // eafc_entryfile row id, not the bill id; only the listed fields are loaded.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle("eafc_base_bill",
                    "id,eafc_file_code,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_filename",
                    new QFilter("eafc_entryfile.id", "=", fileDto.getPk()).toArray());
            if (baseBill == null) {
                return null;
            }
            // Picks the entry whose id equals pk; if none matches, url stays null and the method
            // returns null.
            for (DynamicObject entry : baseBill.getDynamicObjectCollection("eafc_entryfile")) {
                if (fileDto.getPk().equals(entry.getLong("id"))) {
                    file.url = entry.getString("eafc_fileurl");
                    file.name = StringUtils.defaultIfBlank(entry.getString("eafc_filename"), StringUtils.substringAfterLast(file.url, "/"));
                }
            }
            file.sign = baseBill.getString("eafc_file_code");
        }
        // A blank url leaves nothing to download, so the file counts as not found.
        return StringUtils.isBlank(file.url) ? null : file;
    }

    /**
     * 文件转成 PDF，既不是 PDF 也不是图片时为 null
     */
    private PDDocument toPdf(PrintFile file) throws IOException {
        if (file == null) {
            return null;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The extension comes from the url, not the display name, and is lower-cased so that A.PDF
        // and a.pdf behave alike; it also becomes the temp file suffix that
        // createFromFileByExtension uses to choose the image decoder.
        String ext = StringUtils.substringAfterLast(file.url, ".").toLowerCase();
        File temp = File.createTempFile("eafc_print", "." + ext);
        try {
            try (InputStream in = fileService.getInputStream(file.url)) {
                Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The mark is applied to the downloaded temp copy before conversion, so the PDF or
            // image read next already carries it.
            if (PrintWaterMarkHelper.isOnSysWatermark(orgId)) {
                new PrintWaterMarkHelper(PrintWaterMarkHelper.WATER_MARK_FORM, userId).addWaterMark(temp);
            }
            if ("pdf".equals(ext)) {
                // The PDF is read fully into memory because the finally block deletes the temp
                // file as this method returns.
                return PDDocument.load(Files.readAllBytes(temp.toPath()));
            }
            // Only these five image extensions are drawn; anything else, such as txt, is logged
            // and skipped.
            if (!"jpg".equals(ext) && !"jpeg".equals(ext) && !"png".equals(ext) && !"gif".equals(ext) && !"bmp".equals(ext)) {
                log.info("文件{}不是 PDF 或图片，不打印", file.url);
                return null;
            }
            PDDocument doc = new PDDocument();
            try {
                PDImageXObject image = PDImageXObject.createFromFileByExtension(temp, doc);
                // The page takes the image's pixel size as points, so a 200x100 image gives a
                // 200x100 page drawn at the origin without scaling.
                PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.drawImage(image, 0, 0);
                }
            } catch (IOException | RuntimeException e) {
                doc.close();
                throw e;
            }
            return doc;
        } finally {
            // Runs on every exit path: the pdf return, the skip, the image return and errors.
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * Saves the document into memory and uploads it as PRINT_DIR, a random folder, then name,
     * returning the path the file service reports.
     */
    private String upload(PDDocument doc, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        String path = PRINT_DIR + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(out.toByteArray())));
    }

    /**
     * url is the file-service path to download, name is the display file name, and sign is the
     * file code that is reported back as fileSign.
     */
    private static class PrintFile {
        private String url;
        private String name;
        private String sign;
    }

    /**
     * pk is an invoice id when formId is eafc_invoice, and an archive attachment entry id
     * otherwise.
     */
    public static class FileDto {
        private Long pk;

        private String formId;

        public Long getPk() {
            return pk;
        }

        public void setPk(Long pk) {
            this.pk = pk;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }
    }
}
