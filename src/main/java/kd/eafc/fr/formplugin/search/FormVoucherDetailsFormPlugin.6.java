package kd.eafc.fr.formplugin.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ControlContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.util.StringUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;
import org.apache.commons.lang3.StringUtils;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements
    TreeNodeClickListener,
    TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener,
    AfterSearchClickListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);


    // 来源为影像系统的文件来源值
    private static final List<String> imageSysList = Arrays.asList("1", "2");


    private void getbillinfo(FilterDto filterDto,
                             ArcBillDto arcBillDto,
                             List<TreeNode> billAppendList,
                             List<TreeNode> billinvoiceList,
                             List<TreeNode> billImageList,
                             List<TreeNode> billBankList,
                             TreeNode billAppand,
                             TreeNode billInvoice,
                             TreeNode billImage,
                             TreeNode billBank) {
        DynamicObject billDyObj = arcBillDto.getQueryObj();
        if (filterDto.isNotMakeFileShow("单据-封面") &&
                filterDto.isNotMakeFileShow("单据-发票") &&
                filterDto.isNotMakeFileShow("单据-回单") &&
                filterDto.isNotMakeFileShow("单据-影像") &&
                filterDto.isNotMakeFileShow("单据-附件")) {
            return;
        }
        String billId = billDyObj.getString("id");
        List<DynamicObject> collect = billDyObj.getDynamicObjectCollection("eafc_entryfile")
                .stream()
                .filter(dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> !imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .collect(
                        Collectors.toList());
        for (DynamicObject file : collect) {
            if (filterDto.isNotMakeFileShow("单据-附件")) {
                continue;
            }
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getbillinfo");
            String text = null;
            // 附件节点带纸质标识，节点状态按单据实体状态设置
            int eafcEntityStatus = billDyObj.getInt("eafc_entity_status");
            String sign = file.getString("eafc_sign");
            text = String.format("%s 【纸】", sign);
            if (2 == eafcEntityStatus) {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
            }
            TreeNode billAppendNode = new TreeNode(billAppand.getId(), createNodeId(file.getString("id")),
                    text);
            billAppendNode.setData(dto);
            billAppendList.add(billAppendNode);
        }
        // 获取单据下的发票信息
        if (StringUtils.isNotEmpty(billId)) {
            Set<ArcInvoiceDto> billInvoices = arcBillDto.getBillInvoices();
            if (billInvoices.size() > 0) {
                for (ArcInvoiceDto arcInvoiceDto : billInvoices) {
                    if (filterDto.isNotMakeFileShow("单据-发票")) {
                        continue;
                    }
                    DynamicObject arcInvoiceObj = arcInvoiceDto.getQueryObj();
                    if (null == arcInvoiceObj || imageSysList.contains(arcInvoiceObj.getString("eafc_file_source"))) {
                        continue;
                    }
                    VoucherTreeNodeDto dto = new VoucherTreeNodeDto(arcInvoiceObj.getLong("id"), null,
                            "getbillinfo");
                    // 实体状态为2时增加纸质标识
                    int eafcEntityStatus = arcInvoiceObj.getInt("eafc_entity_status");
                    String text = "未知发票";
                    String invoiceNo = arcInvoiceObj.getString("invoice_no");
                    if (2 == eafcEntityStatus) {
                        text = String.format("%S_%s 【纸】", arcInvoiceObj.getString("invoice_type.name"), invoiceNo);
                        dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                    } else {
                        text = String.format("%S_%s", arcInvoiceObj.getString("invoice_type.name"), invoiceNo);
                        dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                    }
                    TreeNode voucherinvoiceNode;
                    if (StringUtils.isEmpty(invoiceNo)) {
                        voucherinvoiceNode = new TreeNode(billInvoice.getId(),
                                createNodeId(arcInvoiceObj.getString("id")), "未知发票号");
                    } else {
                        voucherinvoiceNode = new TreeNode(billInvoice.getId(),
                                createNodeId(arcInvoiceObj.getString("id")), text);
                    }
                    dto.setInvoiceType(arcInvoiceObj.getString("invoice_type.id"));
                    voucherinvoiceNode.setData(dto);
                    billinvoiceList.add(voucherinvoiceNode);
                }
            }
        }
        getBillImageInfo(filterDto, arcBillDto, billImageList, billImage);
        getBillBankInfo(filterDto, arcBillDto, billBankList, billBank);
    }

    /**
     * 获取当前筛选器选中数据
     *
     * @param filterColumn 筛选列
     * @param key          筛选条件键包含的字段
     * @return 选中值集合
     */
    private static List<Object> getCurrentFilterColumnSelectList(FilterColumn filterColumn, String key) {

        List<Object> currentArcorgList = new ArrayList<>();
        // 获取筛选列上下文
        ControlContext context = filterColumn.getContext();
        if (context == null) {
            return new ArrayList<>();
        }
        // 获取控件筛选条件
        ControlFilters controlFilters = context.getControlFilters();
        if (controlFilters != null) {
            // 获取筛选条件
            Map<String, ControlFilter> controlFilterMap = controlFilters.getFilters();
            for (Map.Entry<String, ControlFilter> entry : controlFilterMap.entrySet()) {
                if (entry.getKey().contains(key)) {
                    // 取第一个键包含key的筛选值
                    currentArcorgList = entry.getValue().getValue();
                    break;
                }
            }
        } else {
            currentArcorgList = filterColumn.getDefaultValues();
        }
        return currentArcorgList;
    }

    private String getNodeCaption(String type, DynamicObject billDyObj, DynamicObject file) {
        String text = "";
        if ("单据-发票".equals(type)) {
            String invoiceNo = billDyObj.getString("invoice_no");
            // 实体状态为2时增加纸质标识
            int eafcEntityStatus = billDyObj.getInt("eafc_entity_status");
            if (2 == eafcEntityStatus) {
                text = String.format("%S_%s 【纸】", billDyObj.getString("invoice_type.name"),
                        invoiceNo);

            } else {
                text = String.format("%S_%s", billDyObj.getString("invoice_type.name"),
                        invoiceNo);
            }
        } else if ("单据-附件".equals(type)) {
            text = file.getString("eafc_sign");
        }
        return text;
    }


    private void showDefaultFile(DynamicObject firstDynamicObject) {
        String fileUrl = "";
        String rotationAngle = "";
        //判断使用附件分录的url还是发票的url
        if (!"eafc_invoice".equals(firstDynamicObject.getDataEntityType().getName())) {
            DynamicObjectCollection entryFileDyObjs = firstDynamicObject.getDynamicObjectCollection("eafc_entryfile");
            fileUrl = entryFileDyObjs.get(0).getString("eafc_fileurl");
            rotationAngle = entryFileDyObjs.get(0).getString("fpy_rotation_angle");
        } else {
            fileUrl = (String) StringUtil.defaultIfEmpty(firstDynamicObject.getString("download_url"),
                    firstDynamicObject.getString("snapshot_url"));
            rotationAngle = firstDynamicObject.getString("eafc_rotation_angle");
        }
        //获取文件真实路径
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
        showImage(realPath, StringUtils.substringAfterLast(realPath, "."), rotationAngle);

    }

    private void showDefaultBusiness(Object pkValue, TreeNode treeNode) {

        String type = treeNode.getType();
        FileViewTreeEnum byTableName = FileViewTreeEnum.getEnumByType(type);
        // 设置类型
        this.getModel().setValue("eafc_file_type", byTableName.getName());
        // 流程面板
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap7"});
        // 影像信息面板
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap6"});
        // 发票信息面板
        this.getView()
                .setVisible(Boolean.FALSE, new String[]{"eafc_eafc_invoice_detai0l_flex"});
        // 其他信息面板
        if (FileViewTreeEnum.LEDGE == byTableName) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_other_item_flex"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_other_item_flex"});
        }
        // 凭证封面
        if (FileViewTreeEnum.VOUCHER_COVER == byTableName) {
            // 加载对象
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, byTableName.getTableName());
            // 设置凭证和单据封面的布局
            this.getView().setVisible(Boolean.FALSE,
            new String[]{"eafc_eafc_bill_number", "eafc_eafc_bill_type",
            "eafc_eafc_bill_maker", "eafc_eafc_related_image_no"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_eafc_voucher_word", "eafc_eafc_voucher_no",
                "eafc_eafc_bill_creater", "eafc_eafc_bill_auditor",
                "eafc_eafc_bill_reviewer", "eafc_eafc_bill_reviewer",
                "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1"});
            // 设置其他信息
            setohterInfo(dynamicObject);
            // 凭证字
            this.getModel().setValue("eafc_eafc_voucher_word",
                dynamicObject.getString("eafc_voucher_type"));
            // 凭证号
            this.getModel().setValue("eafc_eafc_voucher_no",
                dynamicObject.getString("eafc_vouchernum"));
            // 单据制单人
            this.getModel().setValue("eafc_eafc_bill_creater",
                dynamicObject.getString("eafc_creater"));
            // 单据审核人
            this.getModel().setValue("eafc_eafc_bill_auditor",
                dynamicObject.getString("eafc_auditing"));
            // 单据复核人
            this.getModel().setValue("eafc_eafc_bill_reviewer",
                dynamicObject.getString("eafc_review"));
            // 单据记账人
            this.getModel().setValue("eafc_eafc_bill_bookkeeper",
                dynamicObject.getString("eafc_posting"));
            // 单据过账人
            this.getModel().setValue("eafc_eafc_bill_poster",
                dynamicObject.getString("eafc_accounter"));
            // 凭证ID
            this.getModel().setValue("eafc_vouhcerid", dynamicObject.getLong("id"));
            // 显示相关联的影像信息
            showRelation(pkValue, byTableName);
        } else if (FileViewTreeEnum.BILL_COVER == byTableName) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_eafc_invoice_detail_flex"});
            // 单据封面
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, byTableName.getTableName());
            this.getView().setVisible(Boolean.FALSE,
            new String[]{"eafc_eafc_voucher_word", "eafc_eafc_voucher_no",
            "eafc_eafc_bill_creater", "eafc_eafc_bill_auditor",
            "eafc_eafc_bill_reviewer", "eafc_eafc_bill_reviewer",
            "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1"});
            this.getView().setVisible(Boolean.TRUE,
            new String[]{"eafc_eafc_bill_number", "eafc_eafc_bill_type",
                "eafc_eafc_bill_maker", "eafc_eafc_related_image_no"});
            // 设置其他信息
            setohterInfo(dynamicObject);
            // 单据编号
            this.getModel().setValue("eafc_eafc_bill_number",
                dynamicObject.getString("eafc_billno"));
            // 单据类型
            this.getModel().setValue("eafc_eafc_bill_type",
                dynamicObject.getString("eafc_billname"));
            // 单据制单人
            this.getModel().setValue("eafc_eafc_bill_maker",
                dynamicObject.getString("eafc_creater"));
            // 影像单据
            this.getModel().setValue("eafc_eafc_related_image_no",
                dynamicObject.getString("eafc_scanbillno"));
            // 显示相关联的影像信息
            showRelation(pkValue, byTableName);
        } else if (FileViewTreeEnum.BILL_INVOICE == byTableName || FileViewTreeEnum.VOUCHER_INVOICE == byTableName
                   || FileViewTreeEnum.ROOT_INVOICE == byTableName) {
            // 单据发票
            this.getView().setVisible(Boolean.FALSE,
            new String[]{"eafc_flexpanelap6", "eafc_flexpanelap7", "eafc_flexpanelap9"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_eafc_invoice_detail_flex"});
            showInvoiceInfo(pkValue, byTableName);
        } else if (FileViewTreeEnum.VOUCHER_BANK == byTableName || FileViewTreeEnum.ROOT_BANK == byTableName) {
            // 银行回单
            this.getView().setVisible(Boolean.FALSE,
            new String[]{"eafc_flexpanelap6", "eafc_flexpanelap7", "eafc_flexpanelap9"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_eafc_invoice_detail_flex"});
            showBankReceiptInfo(pkValue, byTableName);
        } else if (FileViewTreeEnum.VOUCHER_OTHER == byTableName || FileViewTreeEnum.BILL_OTHER == byTableName
                   || FileViewTreeEnum.OTHER == byTableName || FileViewTreeEnum.ASSETSCARD_OTHER == byTableName) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_flexpanelap6", "eafc_flexpanelap9"});
            QFilter[] bankFileFilter = {new QFilter("eafc_entryfile.id", "=", pkValue)};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill",
            "org,eafc_book_type,eafc_entity_status", bankFileFilter);
            //  设置其他信息
            setohterInfo(dynamicObject);
        } else if (FileViewTreeEnum.VOUCHER_CUSBUS == byTableName) {
            // 隐藏其他面板 显示自定义输出
            this.getView().setVisible(Boolean.FALSE,
            new String[]{"eafc_flexpanelap5", "eafc_flexpanelap6", "eafc_flexpanelap7",
            "eafc_eafc_invoice_detail_flex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap9"});
            // 加载单据详情
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(byTableName.getTableName());
            bsp.setPkId(pkValue);
            bsp.getOpenStyle().setShowType(ShowType.InContainer);
            bsp.getOpenStyle().setTargetKey("eafc_flexpanelap9");
            bsp.setStatus(OperationStatus.VIEW);
            bsp.setCustomParam("viewbill", byTableName.getName());
            bsp.setHasRight(true);
            this.getView().showForm(bsp);
        } else if (FileViewTreeEnum.CUSBUS == byTableName) {
            // 隐藏其他面板 显示自定义输出
            this.getView().setVisible(Boolean.FALSE,
            new String[]{"eafc_flexpanelap5", "eafc_flexpanelap6", "eafc_flexpanelap7",
            "eafc_eafc_invoice_detail_flex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap9"});
            // 加载单据详情
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(byTableName.getTableName());
            bsp.setPkId(pkValue);
            bsp.getOpenStyle().setShowType(ShowType.InContainer);
            bsp.getOpenStyle().setTargetKey("eafc_flexpanelap9");
            bsp.setStatus(OperationStatus.VIEW);
            bsp.setCustomParam("viewbill", byTableName.getName());
            bsp.setHasRight(true);
            this.getView().showForm(bsp);
        } else {
            // 隐藏其他面板 显示自定义输出
            this.getView().setVisible(Boolean.FALSE,
            new String[]{"eafc_flexpanelap5", "eafc_flexpanelap6", "eafc_flexpanelap7",
            "eafc_eafc_invoice_detail_flex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap9"});
            // 加载单据详情
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(byTableName.getTableName());
            bsp.setPkId(pkValue);
            bsp.getOpenStyle().setShowType(ShowType.InContainer);
            bsp.getOpenStyle().setTargetKey("eafc_flexpanelap9");
            bsp.setStatus(OperationStatus.VIEW);
            bsp.setCustomParam("viewbill", byTableName.getName());
            bsp.setHasRight(true);
            this.getView().showForm(bsp);
        }
        //隐藏行为日志页签
        if (FileViewTreeEnum.VOUCHER_OTHER == byTableName || FileViewTreeEnum.BILL_OTHER == byTableName
            || FileViewTreeEnum.OTHER == byTableName || FileViewTreeEnum.ASSETSCARD_OTHER == byTableName) {
            this.getView().setVisible(false,"eafc_tab_beh");
        } else {
            showBehavior(pkValue);
        }

    }
}
