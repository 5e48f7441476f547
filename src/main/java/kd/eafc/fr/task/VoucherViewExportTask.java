/*
 * Exports the checked nodes of a file-view tree as one zip archive, uploads it to the attachment
 * file service and tracks the job in a download-management record. execute reads the tree, checked
 * ids, export type, operator and org from the params, then saves a record in the running state.
 * saveFile then builds a per-run temporary directory in which createFileByTree writes folders and
 * downloaded files, zips that directory, checks the archive size and uploads it. The finally block
 * of execute then marks the record done with the returned URL or failed with the error text. The
 * instance fields downloadAtom, markHelper, downMagId and userOptDyObj are set in execute and read
 * by the later steps.
 */
package kd.eafc.fr.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.common.util.ZipUtils;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import kd.eafc.fr.common.constant.FileViewTreeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class VoucherViewExportTask extends AbstractTask {

    /**
     * Param key whose value must be a JSONObject holding the whole tree, which TreeNodeUtil turns
     * into a TreeNode.
     */
    public static final String ALL_NODES = "all_nodes";

    /**
     * Param key whose value must be a JSONArray of JSONObjects, each carrying an "id" that selects
     * a tree node for export.
     */
    public static final String CHECK_NODES = "check_nodes";

    private static Log logger = LogFactory.getLog(VoucherViewExportTask.class);

    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * Prefix of the upload path; saveFile appends a random UUID, "/" and the zip name to it.
     */
    private final String fileserver_save_path = EafcUtil.getInvoiceDir("VOUCHER_DOWNLOAD");

    /**
     * Stays null unless execute's watermark check passes; it is handed to every NodeFileInfo built
     * in createFileByTree.
     */
    private PrintWaterMarkHelper markHelper;

    public static final String OUTPUT_TYPE = "批量调阅导出";

    public static final String PARAM_ORG_ID = "PARAM_ORG_ID";

    private Long orgId;

    private Long downMagId;


    /**
     * Read from the current RequestContext when the instance is created, so the task must be
     * constructed inside a request.
     */
    private final String tenant_code = RequestContext.get().getTenantCode();

    private final String BIZ_APPNUMBER = tenant_code + File.separator + "EAFC";

    private static final String USER_HOME = System.getProperty("user.home");

    /**
     * Local root for temporary export files; each run gets its own UUID subdirectory, and the same
     * root bounds every removeChildrenSafe call.
     */
    private final String APP_NUMBERPATH = USER_HOME + File.separator + "KINGDEE_EAFC_DOWNLOAD" + File.separator + BIZ_APPNUMBER + File.separator + "VOUCHER_VIEW_DOWNLOAD";


    /**
     * Subdirectory of the run directory that holds the tree of exported files.
     */
    private static final String TEMP_FILE_PATH = "TEMP_FILE_PATH";

    /**
     * Subdirectory of the run directory that holds the finished zip.
     */
    private static final String TEMP_ZIP_PATH = "TEMP_ZIP_PATH";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String tmpFileZip = null;
        String errMsg = "";
        try {
            // Reset at the start of each run; only the catch below sets it to false, and the
            // finally block reads it to choose the final status.
            downloadAtom = new AtomicBoolean(true);
            JSONObject allNodeObjs = (JSONObject) params.get(ALL_NODES);
            TreeNode rootNode = TreeNodeUtil.convertJsonObjectToTreeNode(allNodeObjs);
            JSONArray checkedNodes = (JSONArray) params.get(CHECK_NODES);
            // Parsed from the value's string form, so a missing key becomes "null" and throws,
            // which the catch records as a failure; 2 turns on extra folders in createFileByTree.
            Integer exportType = Integer.parseInt(params.get("exportType") + "");
            String userOptId = Objects.toString(params.get(PARAM_OPTUSERID), null);
            orgId = Long.parseLong(params.get(PARAM_ORG_ID) + "");

            // The operator is optional; without it userOptDyObj stays unset, so no watermark
            // helper is created and the record gets no operator.
            if (StringUtils.isNotEmpty(userOptId)) {
                Long userOptIdLong = Long.parseLong(userOptId);
                DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user", "id,name,number", new QFilter("id", "=", userOptIdLong).toArray());
                if (tmpObjs != null && tmpObjs.length > 0) {
                    userOptDyObj = tmpObjs[0];
                }
            }

            logger.info("进入VoucherViewExportTask导出方法,用户pk:" + (userOptDyObj == null ? null : userOptDyObj.getPkValue()));

            if (orgId != null && PrintWaterMarkHelper.isOnSysWatermark(orgId) && userOptDyObj != null) {
                //orgId不为空、标识开关已开启、操作人员信息不为空时，初始化水印辅助类 markHelper
                markHelper = new PrintWaterMarkHelper("eafc_water_call_record", (Long) userOptDyObj.getPkValue());
            }

            Date date = new Date();
            String nowDateStr = DateUtils.formatDate(date, "yyyy-MM-dd");
            // Milliseconds elapsed since midnight UTC, between 0 and 86,399,999, so two exports on
            // the same date differ in name unless started in the same millisecond.
            long dayTime = date.getTime() % (1000 * 60 * 60 * 24);
            // name 显示规则：批量调阅导出_2021-05-10_59700202
            String rootName = OUTPUT_TYPE + "_" + nowDateStr + "_" + dayTime;

            // The record is saved before any file work so the job is visible while running; its id
            // is kept in downMagId for the finally block.
            DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_MAG);
            magDyObj.set("billno", taskId);
            magDyObj.set("eafc_name", rootName);
            magDyObj.set("createtime", new Date());
            magDyObj.set("modifytime", new Date());
            magDyObj.set("eafc_opt_user", userOptDyObj);
            magDyObj.set("eafc_taskprocess", "0%");
            // Status codes used by this task: "1" while running, "2" once the file is generated,
            // "3" on failure.
            magDyObj.set("eafc_taskstatus", "1");
            magDyObj.set("eafc_operation_time", 1);
            magDyObj.set("eafc_des_status", "文件生成中");
            SaveServiceHelper.save(new DynamicObject[]{magDyObj});
            downMagId = magDyObj.getLong("id");

            // Each array element is cast to JSONObject; any other element throws and ends up in
            // the catch as a failed export.
            List<String> checkIds = checkedNodes.stream().map(t -> ((JSONObject) t).getString("id")).collect(Collectors.toList());
            tmpFileZip = saveFile(rootNode, checkIds, exportType, rootName);
        } catch (Exception e) {
            this.downloadAtom.set(false);
            this.logger.error("批量导出失败", e);
            errMsg = e.getMessage() == null ? "" : e.getMessage();
        } finally {
            try {
                // Exceptions while updating the record are only logged, so no Exception leaves
                // execute; if the record was never saved, it simply is not updated.
                DynamicObject downloadMag = BusinessDataServiceHelper.loadSingle(this.downMagId, DOWNLOAD_MAG);
                downloadMag.set("eafc_taskprocess", "100%");
                downloadMag.set("modifytime", new Date());

                if (this.downloadAtom.get()) {
                    downloadMag.set("eafc_downloadurl", tmpFileZip);
                    downloadMag.set("eafc_taskstatus", "2");
                    downloadMag.set("eafc_des_status", "文件已生成");
                } else {
                    // Long messages are cut for the field: 2500 characters become the first 1900,
                    // while exactly 2000 are kept whole.
                    downloadMag.set("eafc_errmsg", errMsg.length() > 2000 ? errMsg.substring(0, 1900) : errMsg);
                    downloadMag.set("eafc_taskstatus", "3");
                    downloadMag.set("eafc_des_status", "文件生成失败");
                }

                SaveServiceHelper.save(new DynamicObject[]{downloadMag});
            } catch (Exception e) {
                String eMsg = EafcUtil.collectExceptionStackMsg(e);
                this.logger.error(eMsg);
            }
        }
    }


    /**
     * Builds APP_NUMBERPATH/uuid with TEMP_FILE_PATH and TEMP_ZIP_PATH inside, and returns what
     * the file service's upload returns, which execute stores as the download URL.
     */
    private String saveFile(TreeNode root, List<String> checkIds, Integer exportType, String rootName) throws Exception {
        String uuid = UUID.randomUUID().toString();
        String tmpDirPath = this.APP_NUMBERPATH + File.separator + uuid;
        File tmpDir = FileUtils.createNewFile(tmpDirPath);
        tmpDir.mkdirs();
        InputStream zipIn = null;

        String tempFilePath = tmpDirPath + File.separator + TEMP_FILE_PATH;
        String tempZipPath = tmpDirPath + File.separator + TEMP_ZIP_PATH;

        File tmpFileDir = FileUtils.createNewFile(tempFilePath);
        tmpFileDir.mkdir();
        try {
            createFileByTree(tempFilePath, root, checkIds, exportType);
        } catch (Exception e) {
            logger.error("生成下载压缩包异常", e);
            // The tree step has its own try, outside the finally below, so the run directory is
            // removed here before the error is rethrown.
            FileUtils.removeChildrenSafe(this.APP_NUMBERPATH, tmpDir);
            throw new EafcFileException("下载文件失败，原因：" + e.getMessage());
        }

        try {
            if (!tmpFileDir.exists()) {
                throw new EafcFileException("临时文件生成失败,路径:" + tmpFileDir.getAbsolutePath());
            }
            File zipDir = FileUtils.createNewFile(tempZipPath);
            zipDir.mkdirs();

            String rootNameZipPath = tempZipPath + File.separator + rootName + ".zip";
            logger.info("saveFile:" + tmpFileDir.getAbsolutePath());
            // Zips the contents of the file directory into <rootName>.zip under the zip directory.
            ZipUtils.zipFiles(tmpFileDir.getAbsolutePath(), rootNameZipPath) ;

            File zipFile = FileUtils.createNewFile(rootNameZipPath);
            long maxUploadSize = fileService.maxUploadSize();
            if (!zipFile.exists()) {
                throw new EafcFileException("zip 生成失败");
            }
            // Checked before opening the stream, so oversized archives are rejected without an
            // upload attempt.
            if (zipFile.length() > maxUploadSize) {
                throw new EafcFileException("最大上传文件大小为:" + maxUploadSize + " b,不能超过该大小,建议分批上传!");
            }

            zipIn = Files.newInputStream(zipFile.toPath());
            // The random UUID segment keeps uploads with the same zip name apart.
            String attachmentUrl = this.fileserver_save_path + UUID.randomUUID().toString() + "/" + zipFile.getName();
            FileItem fileItem = new FileItem(zipFile.getName(), attachmentUrl, zipIn);
            fileItem.setCreateNewFileWhenExists(true);
            return fileService.upload(fileItem);
        } finally {
            // The stream is closed before the run directory is deleted, so the zip file is no
            // longer held open.
            if (zipIn != null) {
                zipIn.close();
            }
            if (tmpDir.exists()) {
                FileUtils.removeChildrenSafe(this.APP_NUMBERPATH, tmpDir);
            }
        }
    }


    /**
     * Walks the tree depth-first; a node missing from checkIds is skipped with its whole subtree,
     * so a child is exported only when all its ancestors are checked. A node whose id ends in
     * "root" writes nothing and only passes the same path to its children. A node without a type,
     * or with the special id suffix, becomes a folder named by its text up to the first space when
     * exportType is 2; otherwise its children write into the parent path.
     */
    private void createFileByTree(String tempFilePath, TreeNode node, List<String> checkIds, Integer exportType) throws Exception {

        if (null == node || !checkIds.contains(node.getId())) {
            return;
        }

        List<TreeNode> children = node.getChildren();

        String currentPaht = tempFilePath;

        if (node.getId().endsWith("root")) {

        } else {

            if (null == node.getType() || node.getId().endsWith("FPY-EAFC-CUS-BUS-TYPE-SPECIAL")) {

                if(exportType == 2) {
                    currentPaht = resolveChildPath(tempFilePath, node.getText().split(" ")[0]);
                    File file = FileUtils.createNewFile(currentPaht);
                    file.mkdirs();
                }
            } else {

                // Voucher covers always get their own folder, bill covers only when exportType is
                // 2; the node's own file and its children then go into that folder.
                if (FileViewTreeEnum.VOUCHER_COVER.getType().equals(node.getType())) {
                    currentPaht = resolveChildPath(tempFilePath, node.getText());
                    File file = FileUtils.createNewFile(currentPaht);
                    file.mkdirs();
                }else if(FileViewTreeEnum.BILL_COVER.getType().equals(node.getType()) && exportType == 2) {
                    //创建单据封面文件夹
                    currentPaht = resolveChildPath(tempFilePath, node.getText());
                    File file = FileUtils.createNewFile(currentPaht);
                    file.mkdirs();
                }
                // The key is the part of the id after the first "_", so "n_123" gives 123; an id
                // without "_" is parsed whole, since indexOf returns -1.
                Long primaKey = Long.valueOf(node.getId().substring(node.getId().indexOf("_") + 1));
                String fileUrl = "";
                String fileName = "";

                FileViewTreeEnum enumByType = FileViewTreeEnum.getEnumByType(node.getType());
                // Invoice node types read their file from eafc_invoice by primary key; every other
                // type loads the eafc_base_bill whose entry row has that id and takes that row.
                if (FileViewTreeEnum.VOUCHER_INVOICE == enumByType || FileViewTreeEnum.BILL_INVOICE == enumByType || FileViewTreeEnum.ROOT_INVOICE == enumByType) {
                    DynamicObject fileObject = BusinessDataServiceHelper.loadSingle(
                            primaKey,
                            "eafc_invoice");
                    fileUrl = fileObject.getString("download_url");
                    fileName = fileObject.getString("file_name");
                } else {
                    QFilter qFilter = new QFilter("eafc_entryfile.id", "=", primaKey);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                            "eafc_base_bill",
                            "id,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_filename",
                            qFilter.toArray());
                    DynamicObjectCollection eafcEntryfile = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                    // get(0) throws when no entry row matches, which fails the whole export.
                    DynamicObject fileObject = eafcEntryfile.stream().filter(entryFile -> primaKey.equals(entryFile.getLong("id"))).collect(Collectors.toList()).get(0);
                    fileUrl = fileObject.getString("eafc_fileurl");
                    fileName = fileObject.getString("eafc_filename");
                }

                NodeFileInfo fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl, fileName);

                // The file keeps its stored name and goes into currentPaht, which is the node's
                // own folder when one was created above.
                File busfile = FileUtils.createNewFile(resolveChildPath(currentPaht, fileName));
                busfile.createNewFile();
                fileInfo.downloadFile(busfile, false);
            }
        }

        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode child : children) {
                createFileByTree(currentPaht, child, checkIds, exportType);
            }
        }

    }

    /**
     * Canonicalizes both paths and rejects names that resolve outside basePath, such as "../x";
     * the returned path is the plain, non-canonical join.
     */
    private static String resolveChildPath(String basePath, String name) throws Exception {
        File base = new File(basePath).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new EafcFileException("文件路径超出导出目录:" + name);
        }
        return basePath + File.separator + name;
    }

    /**
     * True unless execute caught an exception during the current run.
     */
    private AtomicBoolean downloadAtom;

    /**
     * The bos_user record loaded from PARAM_OPTUSERID; it is stored on the download record and
     * supplies the watermark user id.
     */
    private DynamicObject userOptDyObj;


    private static final String CACHE_DOWNLOAD_TASK_IDS = "CACHE_DOWNLOAD_TASK_IDS";

    public static final String PARAM_LOGID = "PARAM_LOGID";

    /**
     * Param key for the operator's user id, given as text and parsed as a long.
     */
    public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";

    /**
     * Entity name of the download-management record that execute creates and later updates.
     */
    private static final String DOWNLOAD_MAG = "eafc_download_mag";

}
