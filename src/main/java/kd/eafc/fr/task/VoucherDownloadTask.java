/*
 * Runs as a scheduled task that gathers the files linked to a set of vouchers into one zip and
 * tracks progress in a download-management record. execute reads the task parameters and saves an
 * in-progress record. It then builds a TreeNode tree of voucher type, period and voucher number,
 * whose nodes carry file lists for the voucher, its bills, bill invoices, bill bank receipts,
 * voucher bank receipts, voucher invoices and custom business forms. saveFile writes the tree to a
 * temporary folder, zips it, checks the upload size limit and uploads the zip, and the finally
 * block of execute marks the record as finished or failed. The instance fields markHelper,
 * downMagId, downloadAtom, userOptDyObj and orgId hold per-run state that execute sets and the
 * helpers and the finally block read.
 */
package kd.eafc.fr.task;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcCustomBusDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.dto.tree.TreeNodeDataDto;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.FileHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.ZipUtils;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 凭证包导出动态任务
 */
public class VoucherDownloadTask extends AbstractTask {

    /**
     * Local working directory. Each saveFile call creates its own UUID-named folder under it, and
     * it is also the base passed to removeChildrenSafe during cleanup.
     */
    private final String APP_NUMBERPATH = FileUtils.getDownLoadDir("VOUCHER_DOWNLOAD");

    private static final String INVOICE_SQL = "id,invoice_no,download_url,eafc_file_code,file_name";

    /**
     * Remote path prefix for uploaded zips. saveFile appends a fresh UUID, a slash and the zip
     * name directly to it, with no separator in between.
     */
    private final String fileserver_save_path = EafcUtil.getInvoiceDir("VOUCHER_DOWNLOAD");

    /**
     * Name of the subfolder inside a run's temporary folder that receives the files written from
     * the tree.
     */
    private static final String TEMP_FILE_PATH = "TEMP_FILE_PATH";

    /**
     * Name of the sibling subfolder that receives the finished zip.
     */
    private static final String TEMP_ZIP_PATH = "TEMP_ZIP_PATH";

    private static Log logger = LogFactory.getLog(VoucherDownloadTask.class);

    /**
     * One attachment file service shared by all instances. Every NodeFileInfo is given it to read
     * source files, and saveFile uses it for the size limit and the upload.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    private static final String KEY_TREECONTROL = "eafc_treeviewap";

    /**
     * Text of the per-voucher virtual node whose file list collects the files of all the voucher's
     * bills.
     */
    private static final String BUSICESSBILL = "业务单据";

    /**
     * Text of the node under the bill node that groups bill invoices.
     */
    private static final String BILLINVOICE = "单据发票";

    /**
     * Text of the node under the bill node that groups bank receipts attached to bills.
     */
    private static final String BILLBANK = "单据回单";

    /**
     * Text of the node that groups bank receipts attached directly to the voucher.
     */
    private static final String BANK = "银行回单";

    /**
     * Text of the node that groups invoices attached directly to the voucher.
     */
    private static final String VOUCHERINVOICE = "凭证发票";

    private static final String ROOT_NODE = "根节点";

    /**
     * Id of the export root. Voucher-type nodes and the per-voucher virtual nodes are created with
     * this as their parent id.
     */
    private static final String ROOTID = "1";

    /**
     * Key of the task map entry holding the voucher ids. execute casts the value to a fastjson
     * JSONArray and converts it to a List of Long.
     */
    public static final String PARAM_VOUCHERIDS = "PARAM_VOUCHERIDS";

    /**
     * Key of the operator's user id, read as a String and parsed to a long only when non-empty.
     */
    public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";

    public static final String PARAM_FORMID = "PARAM_FORMID";

    public static final String PARAM_BILL_FORMID = "PARAM_BILL_FORMID";

    /**
     * Key of the organisation id. Any value whose string form parses as a long is accepted.
     */
    public static final String PARAM_ORG_ID = "PARAM_ORG_ID";

    public static final String DOWNLOAD_MAG_ID = "eafc_download_mag";

    public static final String FILE_URL = "FILE_URL";

    public static final String FILE_NAME = "FILE_NAME";

    public static final String ENTRY_FILE = "eafc_entryfile";

    /**
     * Prefix shared by the root node text, the record name and the zip file name.
     */
    public static final String OUTPUT_TYPE = "凭证导出";

    private static final String DOWNLOAD_MAG = "eafc_download_mag";

    /**
     * Stays null unless watermarking is on for the organisation and the operator was found. It is
     * handed to every NodeFileInfo built by createTreeNodeFileInfo.
     */
    private PrintWaterMarkHelper markHelper;

    /**
     * Id of the download-management record saved at the start of execute. The finally block
     * reloads the record by this id to write the outcome.
     */
    private Long downMagId;

    /**
     * Holds true from the start of execute until a catch block clears it. The finally block uses
     * it to choose between the success and failure updates.
     */
    private AtomicBoolean downloadAtom;

    /**
     * Operator row loaded from bos_user. It stays null when the parameter is empty or no row
     * matches, which also disables the watermark.
     */
    private DynamicObject userOptDyObj;

    private Long orgId;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Stays null until saveFile returns the uploaded path, and is written to the record only
        // on success.
        String tmpFileZip = null;
        String errMsg = null;
        try {
            // Success is assumed at the start, so only an exception from the steps below can turn
            // the outcome to failure.
            this.downloadAtom = new AtomicBoolean(true);
            JSONArray voucherIdArr = (JSONArray)map.get(PARAM_VOUCHERIDS);
            // 凭证id
            List<Long> voucherIds = voucherIdArr.toJavaList(Long.class);
            // 操作人
            String userOptId = (String)map.get(PARAM_OPTUSERID);
            // 凭证表单
            String formId = (String)map.get(PARAM_FORMID);
            // 单据表单
            String billFormId = (String)map.get(PARAM_BILL_FORMID);
            // 组织id
            orgId = Long.parseLong(map.get(PARAM_ORG_ID) + "");

            // A non-numeric id makes parseLong throw, which the generic catch turns into a failed
            // record.
            if (StringUtils.isNotEmpty(userOptId)) {
                Long userOptIdLong = Long.parseLong(userOptId);
                DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user", "id,name,number",
                    new QFilter("id", "=", userOptIdLong).toArray());
                // Only the first matching row is used.
                if ((tmpObjs != null) && (tmpObjs.length > 0)) {
                    this.userOptDyObj = tmpObjs[0];
                }
            }
            logger.info("进入导出方法, 组织id:" + orgId + ",用户pk:"
                + (userOptDyObj == null ? null : userOptDyObj.getPkValue()));

            // 判断是否启用水印
            if (orgId != null && PrintWaterMarkHelper.isOnSysWatermark(orgId) && userOptDyObj != null) {
                // Watermarking needs all three conditions: an organisation id, the system
                // watermark switched on for it, and a resolved operator whose primary key
                // identifies the helper.
                markHelper = new PrintWaterMarkHelper("eafc_water_call_record", (Long)this.userOptDyObj.getPkValue());
            }

            // 导出树形结构
            Date date = new Date();
            String nowDateStr = DateUtils.formatDate(date, "yyyy-MM-dd");
            // 根节点命名
            long dayTime = date.getTime() % (24 * 3600 * 1000);
            // Gives a root text such as OUTPUT_TYPE_yyyy-MM-dd_5400000. saveFile reuses this text
            // as the zip file name.
            String rootName = OUTPUT_TYPE + "_" + nowDateStr + "_" + dayTime;
            TreeNode root = new TreeNode(null, ROOTID, rootName, true);
            // The record is saved before any work starts, with status 1 and 0% progress, so a
            // listing can show the running export. taskId comes from AbstractTask.
            DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_MAG_ID);
            magDyObj.set("billno", taskId);
            magDyObj.set("eafc_name", rootName);
            magDyObj.set("createtime", new Date());
            magDyObj.set("modifytime", new Date());
            magDyObj.set("eafc_opt_user", this.userOptDyObj);
            magDyObj.set("eafc_taskprocess", "0%");
            magDyObj.set("eafc_taskstatus", "1");
            magDyObj.set("eafc_operation_time", 1);
            magDyObj.set("eafc_des_status", "文件生成中");
            SaveServiceHelper.save(new DynamicObject[] {magDyObj});
            // 下载管理记录id
            this.downMagId = magDyObj.getLong("id");

            // 自定义表单
            BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
            businessTypeConfig.getBusinessObjByBusNum("PZ");
            // Each configured custom business number is mapped to its type DTO. Each DTO later
            // yields one virtual node per voucher.
            List<String> cusBusNumList = businessTypeConfig.getCustomBusNumList();
            List<BusinessTypeDto> relBusinessTypeDtoList =
                cusBusNumList.stream().map(item -> businessTypeConfig.getBusinessObjByBusNum(item))
                    .collect(Collectors.toList());

            // Collects archive data for the voucher ids under the business number PZ. loadData
            // must run before getVoucherDtoList is read.
            ArcCollectionDataDto arcDataDto =
                BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, false);
            arcDataDto.loadData();
            List<ArcVoucherDto> voucherDtoList = arcDataDto.getVoucherDtoList();
            // 获取凭证
            for (ArcVoucherDto arcVoucherDto : voucherDtoList) {
                // 先创建父子节点(凭证类型_期间_凭证号)
                TreeNode billRoot = createNodeChild(root, arcVoucherDto);
                // 创建文件信息
                createTreeNodeFileInfo(billRoot, arcVoucherDto);
                // The voucher id prefixes the virtual node ids to keep them distinct between
                // vouchers. For example, voucher 42 gives ids 42bill, 42billInvoice and 42bank.
                String voucherId = arcVoucherDto.getId().toString();
                // A single node for all bills of this voucher, because getBillInfo adds each
                // bill's files to this same node's file list.
                TreeNode bill = new TreeNode(ROOTID, voucherId + "bill", BUSICESSBILL);
                TreeNode billInvoice = new TreeNode(bill.getId(), voucherId + "billInvoice", BILLINVOICE);
                TreeNode billBank = new TreeNode(bill.getId(), voucherId + "billBank", BILLBANK);
                TreeNode bank = new TreeNode(ROOTID, voucherId + "bank", BANK);
                TreeNode voucherInvoice = new TreeNode(ROOTID, voucherId + "voucherInvoice", VOUCHERINVOICE);

                // A fresh map is built for each voucher, keyed by business number, so custom nodes
                // are never shared between vouchers.
                Map<String, TreeNode> cusbusTreeNodeMap = new HashMap<>();
                // 根据业务类型 生成对应的虚拟子节点
                relBusinessTypeDtoList.stream().forEach(item -> {
                    cusbusTreeNodeMap.put(item.getNumber(), new TreeNode(ROOTID, voucherId + item.getNumber(),
                            item.getName()));
                });

                List<TreeNode> billList = new ArrayList<>();
                List<TreeNode> billinvoiceList = new ArrayList<>();
                List<TreeNode> billBankList = new ArrayList<>();
                // 单据
                getBillInfo(arcVoucherDto, billList, billinvoiceList, billBankList, bill, billInvoice, billBank);
                List<TreeNode> bankList = new ArrayList<>();
                // 凭证银行回单
                getBank(arcVoucherDto, bankList, bank);
                List<TreeNode> voucherinvoiceList = new ArrayList<>();
                // 凭证下发票
                getVoucherInvoice(arcVoucherDto, voucherinvoiceList, voucherInvoice);
                // 自定义表单
                getVoucherCusBusType(businessTypeConfig, arcVoucherDto, cusbusTreeNodeMap);

                // 单据不为空则新建节点
                if ((bill.getData() != null) && (((TreeNodeDataDto)bill.getData()).getFileInfoList() != null)
                    && (((TreeNodeDataDto)bill.getData()).getFileInfoList().size() > 0)) {
                    // 父节点下增加子节点
                    billRoot.addChild(bill);
                    // 单据发票
                    if (billinvoiceList.size() > 0) {
                        // Because these nodes sit under the bill node, bill invoices are included
                        // only when the bills contributed at least one file.
                        bill.addChild(billInvoice);
                        billInvoice.addChildren(billinvoiceList);
                    }
                    // 单据回单
                    if (billBankList.size() > 0) {
                        // Bill bank receipts follow the same rule and appear only under a bill
                        // node that holds files.
                        bill.addChild(billBank);
                        billBank.addChildren(billBankList);
                    }

                }
                // 银行回单不为空则新建节点
                if (bankList.size() > 0) {
                    // 父节点下增加子节点
                    billRoot.addChild(bank);
                    // The group node is attached only when the voucher has at least one bank
                    // receipt, so no empty folder is produced.
                    bank.addChildren(bankList);
                }
                // 凭证下发票不为空则新建节点
                if (voucherinvoiceList.size() > 0) {
                    // 父节点下增加子节点
                    billRoot.addChild(voucherInvoice);
                    // Likewise, the voucher invoice group is attached only when at least one
                    // invoice node was built.
                    voucherInvoice.addChildren(voucherinvoiceList);
                }
                // 自定义表单 若子节点有值则加入
                cusbusTreeNodeMap.forEach((k, v) -> {
                    // A custom business node is attached only after getVoucherCusBusType has given
                    // it at least one child.
                    List<TreeNode> children = v.getChildren();
                    if (children == null || children.isEmpty()) {
                        return;
                    }
                    billRoot.addChild(v);
                });
            }
            pushFileInfo(root);
            // Returns the path reported by the file service upload. That path becomes the record's
            // download URL.
            tmpFileZip = saveFile(root);
        } catch (EafcFileException e) {
            // The message of an EafcFileException, such as the size-limit text from saveFile, is
            // stored as the error shown on the record.
            downloadAtom.set(false);
            errMsg = e.getMessage();
        } catch (Exception e) {
            // Any other exception is logged, and the record gets a fixed generic message instead
            // of the exception text.
            downloadAtom.set(false);
            logger.warn(e);
            errMsg = "其他错误,情况错误日志";
        } finally {
            // A separate try block keeps a failure while updating the record from escaping
            // execute. That failure is only logged.
            try {
                // 更新任务状态
                DynamicObject downloadMag = BusinessDataServiceHelper.loadSingle(downMagId, DOWNLOAD_MAG);
                downloadMag.set("eafc_taskprocess", "100%");
                downloadMag.set("modifytime", new Date());
                // Status 2 marks success and status 3 marks failure, compared with status 1 set
                // while the export runs. Progress reads 100% in both cases.
                if (downloadAtom.get()) {
                    downloadMag.set("eafc_downloadurl", tmpFileZip);
                    downloadMag.set("eafc_taskstatus", "2");
                    downloadMag.set("eafc_des_status", "文件已生成");
                } else {
                    downloadMag.set("eafc_errmsg", errMsg);
                    downloadMag.set("eafc_taskstatus", "3");
                    downloadMag.set("eafc_des_status", "文件生成失败");
                }
                SaveServiceHelper.save(new DynamicObject[] {downloadMag});
            } catch (Exception e) {
                String eMsg = EafcUtil.collectExceptionStackMsg(e);
                logger.info(eMsg);
            }

        }
    }

    /**
     * 按业务类型在对应节点下生成自定义表单节点
     */
    private void getVoucherCusBusType(BusinessTypeConfig businessConfig, ArcVoucherDto arcVoucherDto,
        Map<String, TreeNode> cusbusTreeNodeMap) {
        // When no custom business types are configured there are no target nodes, so custom
        // records are not examined at all.
        if (cusbusTreeNodeMap.isEmpty()) {
            return;
        }

        // Groups the voucher's custom records by business type number, which matches the keys of
        // cusbusTreeNodeMap.
        Map<String, List<ArcCustomBusDto>> cusBusMap = arcVoucherDto.getCustomBuss().stream()
            .collect(Collectors.groupingBy(item -> item.getBusinessType()));

        Set<String> cusBusSet = cusBusMap.keySet();
        for (String cusBusKey : cusBusSet) {
            List<ArcCustomBusDto> customBusDtos = cusBusMap.get(cusBusKey);
            businessConfig.getBusinessObjByBusNum(cusBusKey);
            // Looks up the virtual node that execute created for this business number.
            TreeNode cusBusNode = cusbusTreeNodeMap.get(cusBusKey);
            for (ArcCustomBusDto customBusDto : customBusDtos) {
                DynamicObject queryObj = customBusDto.getQueryObj();
                // 设置节点内容
                String queryId = queryObj.getString("id");
                String cusBusText = queryObj.getString("eafc_billname") + "-" + queryObj.getString("eafc_billno");
                // Each custom record becomes a child node whose id is the record id and whose text
                // is the bill name and bill number joined by a hyphen, for example Expense-BX001.
                TreeNode customBusNode = new TreeNode(cusBusNode.getId(), queryId, cusBusText);
                createTreeNodeFileInfo(customBusNode, customBusDto);
                cusBusNode.addChild(customBusNode);
            }
        }
    }

    private void pushFileInfo(TreeNode root) {
    }

    /**
     * 创建树节点,附加文档数据
     */
    private void createTreeNodeFileInfo(TreeNode node, ArcBaseDto arcBaseDto) {
        // The entity type name of the queried object decides where the files come from: the
        // invoice entity or the eafc_entryfile attachment rows.
        DynamicObject dynamicObject = arcBaseDto.getQueryObj();
        String formId = dynamicObject.getDynamicObjectType().getName();
        // Existing node data is reused, so repeated calls on one node add to its file list.
        // getBillInfo relies on this to gather every bill's files on one node.
        TreeNodeDataDto nodeDataDto = (TreeNodeDataDto)node.getData();
        if (nodeDataDto == null) {
            nodeDataDto = new TreeNodeDataDto();
        }
        // 单据 判断来源 有可能是文件管理和电票 先拿到电票发票--有的则是电子票
        if ("eafc_invoice".equals(formId)) {
            // An invoice record contributes exactly one file, read from download_url.
            String downloadUrl = dynamicObject.getString("download_url");
            String fileName = dynamicObject.getString("file_name");
            String ext = null;
            // The extension comes from file_name when it is present, and from the URL otherwise.
            // For example, code F001 with file_name a.pdf gives F001.pdf.
            if (StringUtil.isBlank(fileName)) {
                ext = StringUtil.getFileExt(downloadUrl);
            } else {
                ext = StringUtil.getFileExt(fileName);
            }
            NodeFileInfo fileInfo = new NodeFileInfo(fileService, markHelper,
                downloadUrl, dynamicObject.getString("eafc_file_code") + "." + ext);
            nodeDataDto.getFileInfoList().add(fileInfo);
        } else {
            // Each row of the attachment entry collection becomes one file, with the row's URL and
            // file name.
            DynamicObjectCollection entryFiles = dynamicObject.getDynamicObjectCollection(ENTRY_FILE);
            List<NodeFileInfo> fileInfoList = entryFiles.stream().map(item -> {
                String fileUrl = item.getString("eafc_fileurl");
                return new NodeFileInfo(fileService, markHelper, fileUrl, item.getString("eafc_filename"));
            }).collect(Collectors.toList());
            // 放到节点里
            nodeDataDto.getFileInfoList().addAll(fileInfoList);
        }

        // This call is needed when a new TreeNodeDataDto was created above, because it is not yet
        // attached to the node.
        node.setData(nodeDataDto);
    }

    private String saveFile(TreeNode root) throws Exception {
        // A random folder per call keeps runs that share APP_NUMBERPATH apart.
        final String uuid = UUID.randomUUID().toString();
        String rootName = root.getText();
        String tmpDirPath = this.APP_NUMBERPATH + File.separator + uuid;
        File tmpDir = FileUtils.createNewFile(tmpDirPath);
        tmpDir.mkdirs();
        InputStream zipIn = null;

        try {
            String tempFilePath = tmpDirPath + File.separator + TEMP_FILE_PATH;
            String tempZipPath = tmpDirPath + File.separator + TEMP_ZIP_PATH;
            FileHelper fileHelper = new FileHelper(tempFilePath);
            // 依据树创建文件
            File tmpFileDir = fileHelper.createFileByTree(root);

            if (!tmpFileDir.exists()) {
                // A missing directory is reported as an EafcFileException, so execute stores this
                // message on the record.
                throw new EafcFileException("临时文件生成失败,路径:" + tmpFileDir.getAbsolutePath());
            }
            // 压缩后的zip文件目录
            File zipDir = FileUtils.createNewFile(tempZipPath);
            zipDir.mkdirs();
            // 导出的zip名称
            String rootNameZipPath = tempZipPath + File.separator + rootName + ".zip";
            logger.info("saveFile:" + tmpFileDir.getAbsolutePath());
            ZipUtils.zipFiles(tmpFileDir.getAbsolutePath(), rootNameZipPath);
            File zipFile = FileUtils.createNewFile(rootNameZipPath);
            // The file service's upload limit is checked before uploading. An oversized zip fails
            // with a message that states the limit in bytes.
            long maxUploadSize = fileService.maxUploadSize();
            if (!zipFile.exists()) {
                throw new EafcFileException("zip 生成失败");
            }
            if (zipFile.length() > maxUploadSize) {
                throw new EafcFileException("最大上传文件大小为:" + maxUploadSize + " b," + "不能超过该大小," + "建议分批上传!");
            }

            zipIn = Files.newInputStream(zipFile.toPath());
            // A new UUID in the remote path keeps two uploads of zips with the same name at
            // different locations.
            String attachmentUrl = fileserver_save_path + UUID.randomUUID().toString() + "/" + zipFile.getName();

            // 上传附件服务器并且回写返回路径到下载管理
            FileItem fileItem = new FileItem(zipFile.getName(), attachmentUrl, zipIn);
            // 如果已存在文件，则创建新文件
            fileItem.setCreateNewFileWhenExists(true);
            // The upload result is returned as-is and becomes eafc_downloadurl on the record.
            return fileService.upload(fileItem);
        } finally {
            if (zipIn != null) {
                // The stream is closed before cleanup so the zip file is no longer held open when
                // the folder is removed.
                zipIn.close();
            }
            if (tmpDir.exists()) {
                // The temporary folder is removed whether the upload succeeded or threw, with
                // APP_NUMBERPATH as the base passed in.
                FileUtils.removeChildrenSafe(this.APP_NUMBERPATH, tmpDir);
            }
        }
    }

    /**
     * 树增加父子节点
     */
    private TreeNode createNodeChild(TreeNode root, ArcBaseDto arcBaseDto) {
        DynamicObject dynamicObject = arcBaseDto.getQueryObj();
        String voucherType = dynamicObject.getString("eafc_voucher_type");
        // 期间
        String period = dynamicObject.getString("eafc_period");
        String vouchernum = dynamicObject.getString("eafc_vouchernum");
        // A node without children gets an empty list, so the lookup below finds nothing and a new
        // node is created.
        List<TreeNode> vouTypeChilds = root.getChildren() == null ? new ArrayList<>() : root.getChildren();
        // 得到凭证类型节点,没有则新建 凭证类型
        Optional<TreeNode> vouTypeChildOpt =
            vouTypeChilds.stream().filter(item -> voucherType.equals(item.getText())).findFirst();
        TreeNode vouTypeChild = vouTypeChildOpt.orElseGet(() -> {
            // Node ids are random UUIDs. Only the text is meant to be stable.
            TreeNode node = new TreeNode(ROOTID, UUID.randomUUID().toString(), voucherType);
            root.addChild(node);
            return node;
        });

        // 年 -月 得到期间节点
        List<TreeNode> periodChilds = vouTypeChild.getChildren() == null ? new ArrayList<>()
            : vouTypeChild.getChildren();
        // The period text comes from the date field eafc_period, formatted as yyyy-MM.
        String periodFormat = DateUtils.formatDate(dynamicObject.getDate("eafc_period"), "yyyy-MM");
        // Period nodes are prefixed with the voucher type. For example, type T gives text
        // T_yyyy-MM.
        StringBuffer periodText = new StringBuffer(voucherType);
        periodText.append("_").append(periodFormat);
        Optional<TreeNode> periodChildOpt =
            periodChilds.stream().filter(item -> periodText.toString().equals(item.getText())).findFirst();
        TreeNode periodChild = periodChildOpt.orElseGet(() -> {
            TreeNode node = new TreeNode(vouTypeChild.getId(), UUID.randomUUID().toString(), periodText.toString());
            vouTypeChild.addChild(node);
            return node;
        });
        // 得到凭证号节点,没有则新建
        List<TreeNode> vouchernumChilds =
            periodChild.getChildren() == null ? new ArrayList<>() : periodChild.getChildren();
        // The voucher number is appended with no separator. For example, T_yyyy-MM with number
        // 0005 gives T_yyyy-MM0005.
        String vouchernumText = periodText.toString() + vouchernum;
        Optional<TreeNode> vouchernumChildOpt =
            vouchernumChilds.stream().filter(item -> vouchernumText.equals(item.getText())).findFirst();
        TreeNode vouchernumChild = vouchernumChildOpt.orElseGet(() -> {
            TreeNode node = new TreeNode(periodChild.getId(), UUID.randomUUID().toString(), vouchernumText);
            periodChild.addChild(node);
            return node;
        });

        // Returns the voucher-number node. Two vouchers with the same type, period and number
        // resolve to the same node and share its children.
        return vouchernumChild;
    }

    /**
     * 获取凭证中的银行回单
     */
    private void getBank(ArcVoucherDto arcVoucherDto, List<TreeNode> bankList, TreeNode bank) {
        Set<ArcBankDto> voucherBankDtos = arcVoucherDto.getVoucherBanks();
        for (ArcBankDto voucherBankDto : voucherBankDtos) {
            DynamicObject queryObj = voucherBankDto.getQueryObj();
            String fileSign = queryObj.getString("eafc_file_sign");
            String fileCode = queryObj.getString("eafc_file_code");
            // %S upper-cases the file sign while %s keeps the code as-is. For example, sign ab and
            // code 001 give AB_001.
            TreeNode bankNode =
                new TreeNode(bank.getId(), queryObj.getString("id"), String.format("%S_%s", fileSign, fileCode));
            // 填充节点文件
            createTreeNodeFileInfo(bankNode, voucherBankDto);
            // Nodes are only collected here. execute attaches them to the bank group node only
            // when the list is not empty.
            bankList.add(bankNode);
        }
    }

    /**
     * 获取凭证中的发票
     */
    private void getVoucherInvoice(ArcVoucherDto arcVoucherDto, List<TreeNode> voucherinvoiceList,
        TreeNode voucherInvoice) {
        Set<ArcInvoiceDto> voucherInvoiceDtos = arcVoucherDto.getVoucherInvoices();
        for (ArcInvoiceDto voucherInvoiceDto : voucherInvoiceDtos) {
            DynamicObject queryObj = voucherInvoiceDto.getQueryObj();
            // Invoices without a queried object are skipped and produce no node.
            if (null != queryObj) {
                String invoiceNo = queryObj.getString("invoice_no");
                TreeNode voucherinvoiceNode = null;
                if (StringUtils.isEmpty(invoiceNo)) {
                    // Invoices with an empty number all get the same constant id and text.
                    voucherinvoiceNode = new TreeNode(voucherInvoice.getId(), "未知发票号", "未知发票号");
                } else {
                    voucherinvoiceNode = new TreeNode(voucherInvoice.getId(), queryObj.getString("id"), invoiceNo);

                }
                // 填充节点文件
                createTreeNodeFileInfo(voucherinvoiceNode, voucherInvoiceDto);
                // As with bank receipts, execute attaches the collected nodes only when the list
                // is not empty.
                voucherinvoiceList.add(voucherinvoiceNode);
            }
        }
    }

    /**
     * 获取单据中的关联信息
     */
    private void getBillInfo(ArcVoucherDto arcVoucherDto, List<TreeNode> billList, List<TreeNode> billinvoiceList,
        List<TreeNode> billBankList, TreeNode bill, TreeNode billInvoice, TreeNode billBank) {
        // 单据
        Set<ArcBillDto> voucherBillDtos = arcVoucherDto.getVoucherBills();
        for (ArcBillDto voucherBillDto : voucherBillDtos) {
            DynamicObject queryObj = voucherBillDto.getQueryObj();
            // The bill's id decides below whether its invoices and bank receipts are read.
            Long billId = queryObj.getLong("id");
            // 填充节点文件
            createTreeNodeFileInfo(bill, voucherBillDto);

            // A bill whose id is 0 still contributes its own files above, but its invoices and
            // bank receipts are not read.
            if (billId != 0) {
                // 发票
                Set<ArcInvoiceDto> billInvoiceDtos = voucherBillDto.getBillInvoices();
                // A null invoice set is tolerated, and the bill's bank receipts are still
                // processed.
                if (billInvoiceDtos != null) {
                    for (ArcInvoiceDto billInvoiceDto : billInvoiceDtos) {
                        DynamicObject invoiceQueryObj = billInvoiceDto.getQueryObj();
                        if (null != invoiceQueryObj) {
                            String invoiceNo = invoiceQueryObj.getString("invoice_no");
                            TreeNode billInvoiceNode = null;
                            if (StringUtils.isEmpty(invoiceNo)) {
                                // As for voucher invoices, every bill invoice with an empty number
                                // shares this constant id and text.
                                billInvoiceNode = new TreeNode(billInvoice.getId(), "未知发票号", "未知发票号");
                            } else {
                                billInvoiceNode = new TreeNode(billInvoice.getId(),
                                    invoiceQueryObj.getString("id"), invoiceNo);
                            }
                            // 填充节点文件
                            createTreeNodeFileInfo(billInvoiceNode, billInvoiceDto);
                            billinvoiceList.add(billInvoiceNode);
                        }
                    }
                }

                // 银行回单
                Set<ArcBankDto> billBankDtos = voucherBillDto.getBillBanks();
                for (ArcBankDto billBankDto : billBankDtos) {
                    DynamicObject bankQueryObj = billBankDto.getQueryObj();
                    String fileSign = bankQueryObj.getString("eafc_file_sign");
                    String fileCode = bankQueryObj.getString("eafc_file_code");
                    // The bank receipt text uses the same format as getBank, with the sign
                    // upper-cased, an underscore and then the code.
                    TreeNode bankNode = new TreeNode(billBank.getId(), bankQueryObj.getString("id"),
                        String.format("%S_%s", fileSign, fileCode));
                    // 填充节点文件
                    createTreeNodeFileInfo(bankNode, billBankDto);
                    billBankList.add(bankNode);
                }
            }
        }
    }

}
