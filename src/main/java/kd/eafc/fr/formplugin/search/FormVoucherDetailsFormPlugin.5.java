package kd.eafc.fr.formplugin.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener {

    private static final List<String> imageSysList = Arrays.asList("1", "2");
    /**
     * 影像文件构造树节点
     *
     * @param dynamicObject 影像数据
     * @param fileDataList  影像文件列表
     * @param node          父节点
     * @param imageList     生成的节点列表
     */
    public void getImageFileTreeNode(DynamicObject dynamicObject, List<DynamicObject> fileDataList, TreeNode node, List<TreeNode> imageList) {
        if (CollectionUtils.isNotEmpty(fileDataList)) {
            for (DynamicObject file : fileDataList) {
                int eafcEntityStatus = dynamicObject.getInt("eafc_entity_status");
                String scanType = file.getString("eafc_scan_type");
                String fileType;
                if (scanType.equals("0")) {
                    fileType = "封面";
                } else if (scanType.equals("1")) {
                    fileType = "发票";
                } else {
                    fileType = "附件";
                }
                String sign = StringUtils.isBlank(file.getString("eafc_sign")) ? "未知" + fileType : file.getString("eafc_sign");
                String text = fileType + "_" + sign;
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getImageFileTreeNode");
                boolean isPaper = isMarkPaper(file.getString("fpy_file_label"), eafcEntityStatus, file.getString("eafc_file_source"));
                if (isPaper) {
                    text = String.format("%s 【纸】", text);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    if (1 == eafcEntityStatus) {
                        dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                    }
                }
                TreeNode fileNode = new TreeNode(node.getId(), createNodeId(file.getString("id")), text);
                fileNode.setData(dto);
                if(node.getText().equals("单据-影像")) {
                    fileNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                } else if(node.getText().equals("凭证-影像")){
                    fileNode.setType(FileViewTreeEnum.VOUCHER_OTHER.getType());
                } else {
                    fileNode.setType(FileViewTreeEnum.OTHER.getType());
                }
                imageList.add(fileNode);
            }
        }
    }

    /**
     * 影像发票构造树节点
     *
     * @param invoiceListCollect 发票集合
     * @param node               父节点
     * @param imageList          生成的节点列表
     */
    public void getImageInvoiceTreeNode(Set<ArcInvoiceDto> invoiceListCollect, TreeNode node, List<TreeNode> imageList) {
        if (CollectionUtils.isNotEmpty(invoiceListCollect)) {
            for (ArcInvoiceDto arcInvoiceDto : invoiceListCollect) {
                DynamicObject invoiceObject = arcInvoiceDto.getQueryObj();
                if (null != invoiceObject) {
                    String fileSource = invoiceObject.getString("eafc_file_source");
                    if (!StringUtils.isEmpty(fileSource) && imageSysList.contains(fileSource)) {
                        VoucherTreeNodeDto dto = new VoucherTreeNodeDto(invoiceObject.getString("id"), null, "getImageInvoiceTreeNode");
                        int eafcEntityStatus = invoiceObject.getInt("eafc_entity_status");
                        String invoiceNo = invoiceObject.getString("invoice_no");
                        DynamicObject invoiceType = invoiceObject.getDynamicObject("invoice_type");
                        boolean isPaper = isMarkPaper(invoiceObject.getString("fpy_file_label"), eafcEntityStatus, invoiceObject.getString("eafc_file_source"));
                        String fileName;
                        if (isPaper) {
                            fileName = String.format("%S_%s 【纸】", invoiceType.getString("name"), invoiceNo);
                            dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                        } else {
                            fileName = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                            dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                        }
                        String text = "发票_" + fileName;
                        TreeNode invoiceNode;
                        if (StringUtils.isEmpty(invoiceNo)) {
                            invoiceNode = new TreeNode(node.getId(), createNodeId(invoiceObject.getString("id")), "未知发票");
                        } else {
                            invoiceNode = new TreeNode(node.getId(), createNodeId(invoiceObject.getString("id")), text);
                        }
                        dto.setInvoiceType(invoiceType.getString("id"));
                        invoiceNode.setData(dto);
                        if(node.getText().equals("单据-影像")) {
                            invoiceNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
                        } else {
                            invoiceNode.setType(FileViewTreeEnum.VOUCHER_INVOICE.getType());
                        }
                        imageList.add(invoiceNode);
                    }
                }
            }
        }
    }
    
    
    /**
     * 拼接凭证下的发票节点
     *
     * @param voucherDto         凭证明细Dto
     * @param voucherinvoiceList 生成的发票节点列表
     * @param voucherInvoiceNode 发票父节点
     */
    private void getVoucherInvoice(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> voucherinvoiceList, TreeNode voucherInvoiceNode) {
        Set<ArcInvoiceDto> voucherInvoices = voucherDto.getVoucherInvoices();
        if (filterDto.isNotMakeFileShow("凭证-发票")) {
            return;
        }
        for (ArcInvoiceDto voucherInvoice : voucherInvoices) {
            DynamicObject voucherInvoiceFileListObj = voucherInvoice.getQueryObj();
            if (null != voucherInvoiceFileListObj && !imageSysList.contains(voucherInvoiceFileListObj.getString("eafc_file_source"))) {
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(voucherInvoiceFileListObj.getString("id"), null, "getVoucherInvoice");
                int eafcEntityStatus = voucherInvoiceFileListObj.getInt("eafc_entity_status");
                String text = "未知发票";
                String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");
                boolean isPaper = isMarkPaper(voucherInvoiceFileListObj.getString("fpy_file_label"), eafcEntityStatus, voucherInvoiceFileListObj.getString("eafc_file_source"));
                if (isPaper) {
                    text = String.format("%S_%s 【纸】", voucherInvoiceFileListObj.getString("invoice_type.name"), invoiceNo);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    text = String.format("%S_%s", voucherInvoiceFileListObj.getString("invoice_type.name"), invoiceNo);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                TreeNode voucherinvoiceNode;
                if (StringUtils.isEmpty(invoiceNo)) {
                    voucherinvoiceNode = new TreeNode(voucherInvoiceNode.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")), "未知发票号");
                } else {
                    voucherinvoiceNode = new TreeNode(voucherInvoiceNode.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")), text);
                }
                dto.setInvoiceType(voucherInvoiceFileListObj.getString("invoice_type.id"));
                voucherinvoiceNode.setData(dto);
                voucherinvoiceList.add(voucherinvoiceNode);
            }
        }
    }

    /**
     * 拼接回单节点
     *
     * @param voucherDto 凭证dto
     * @param bank       回单节点
     * @param bankList   生成的回单节点列表
     */
    private void getBank(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> bankList, TreeNode bank) {
        List<ArcBankDto> voucherBanks = new ArrayList<>(voucherDto.getVoucherBanks());
        if (filterDto.isNotMakeFileShow("凭证-回单")) {
            return;
        }
        for (int i = 0; i < voucherBanks.size(); i++) {
            ArcBankDto voucherBank = voucherBanks.get(i);
            DynamicObject bankObject = voucherBank.getQueryObj();
            if (null != bankObject) {
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(bankObject.getString("id"), null, "getBank");
                int eafcEntityStatus = bankObject.getInt("eafc_entity_status");
                DynamicObjectCollection bankFiles = bankObject.getDynamicObjectCollection("eafc_entryfile");
                String text = "";
                if (CollectionUtils.isNotEmpty(bankFiles)) {
                    text = bankFiles.get(0).getString("eafc_sign");
                }
                if (2 == eafcEntityStatus) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                DynamicObjectCollection entryFiles = bankObject.getDynamicObjectCollection("eafc_entryfile");
                if (!entryFiles.isEmpty()) {
                    TreeNode bankNode = new TreeNode(bank.getId(), createNodeId(entryFiles.get(0).getString("id")), text);
                    bankNode.setData(dto);
                    bankList.add(bankNode);
                }
            }
        }
    }

    /**
     * 拼接单据节点
     *
     * @param voucherDto     凭证dto
     * @param bill           单据节点
     * @param billList       单据列表
     */
    private void getbillinfo(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> billList, TreeNode bill, List<String> showNodeIds) {
        List<TreeNode> tmpList = new ArrayList<>();

        Set<ArcBillDto> voucherBills = voucherDto.getVoucherBills();
        if (
                filterDto.isNotMakeFileShow("单据-封面")
                        &&
                        filterDto.isNotMakeFileShow("单据-发票")
                        &&
                        filterDto.isNotMakeFileShow("单据-回单")
                        &&
                        filterDto.isNotMakeFileShow("单据-影像")
                        &&
                        filterDto.isNotMakeFileShow("单据-附件")) {
            return;
        }
        for (ArcBillDto voucherBill : voucherBills) {

            DynamicObject billObject = voucherBill.getQueryObj();
            Long billId = voucherBill.getId();
            if (null != billObject) {
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billObject.getString("id"), null, "getbillinfo");
                int eafcEntityStatus = billObject.getInt("eafc_entity_status");
                if (2 == eafcEntityStatus) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                String text = billObject.getDynamicObjectCollection("eafc_entryfile").stream()
                        .filter(file -> file.getInt("eafc_filetype") == 1)  // 筛选 eafc_filetype 为 1 的元素
                        .findFirst()                     // 获取第一个匹配的元素
                        .map(file -> file.getString("eafc_sign"))  // 如果存在则获取 eafc_sign 字段
                        .orElse(null);
                TreeNode billNode;
                if (StringUtils.isNotEmpty(text)) {
                    billNode = new TreeNode(bill.getId(), createNodeId(billObject.getDynamicObjectCollection("eafc_entryfile").stream()
                            .filter(dynamicObject -> "1".equals(dynamicObject.getString("eafc_filetype")))
                            .collect(Collectors.toList()).get(0).getString("id")), text);
                } else {
                    billNode = new TreeNode(bill.getId(), createNodeId("未知单据名"), text);
                }

                billNode.setType(FileViewTreeEnum.BILL_COVER.getType());

                billNode.setData(dto);
                TreeNode billAppend = new TreeNode(billNode.getId(), createNodeId(billId + "billAppend"), "单据-附件");
                TreeNode billInvoice = new TreeNode(billNode.getId(), createNodeId(billId + "billInvoice"), "单据-发票");
                TreeNode billImage = new TreeNode(billNode.getId(), createNodeId(billId + "billImage"), "单据-影像");
                TreeNode billBank = new TreeNode(billNode.getId(), createNodeId(billId + "billBank"), "单据-回单");

                List<TreeNode> billAppendList = new ArrayList<>();
                List<TreeNode> billinvoiceList = new ArrayList<>();
                List<TreeNode> billImageList = new ArrayList<>();
                List<TreeNode> billBankList = new ArrayList<>();

                getbillinfo(filterDto, voucherBill, billAppendList, billinvoiceList, billImageList, billBankList, billAppend, billInvoice, billImage, billBank);

                //以下是像树节点添加显示数量的逻辑
                if (billAppendList.size() > 0) {
                    billAppend.setText(String.format("%s (%s)", "单据-附件", billAppendList.size()));
                    billNode.addChild(billAppend);
                    billAppend.addChildren(billAppendList);
                    for (TreeNode treeNode : billAppendList) {
                        treeNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                        showNodeIds.add(treeNode.getId());
                    }
                }
                if (billinvoiceList.size() > 0) {
                    billInvoice.setText(String.format("%s (%s)", "单据-发票", billinvoiceList.size()));
                    billNode.addChild(billInvoice);
                    billInvoice.addChildren(billinvoiceList);
                    for (TreeNode treeNode : billinvoiceList) {
                        treeNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
                        showNodeIds.add(treeNode.getId());
                    }
                }
                if (billImageList.size() > 0) {
                    billNode.addChild(billImage);
                    billImage.setText(String.format("%s (%s)", "单据-影像", billImageList.size()));
                    billImage.addChildren(billImageList);
                    for (TreeNode treeNode : billImageList) {
                        showNodeIds.add(treeNode.getId());
                    }
                }
                if (billBankList.size() > 0) {
                    billNode.addChild(billBank);
                    billBank.setText(String.format("%s (%s)", "单据-回单", billBankList.size()));
                    billBank.addChildren(billBankList);
                    for (TreeNode treeNode : billBankList) {
                        showNodeIds.add(treeNode.getId());
                    }
                }
                if (!filterDto.getFileTypeList().isEmpty()) {
                    if (!filterDto.getFileTypeList().contains("单据-封面")) {
                        tmpList.add(billNode);
                    } else {
                        if (CollectionUtils.isNotEmpty(billNode.getChildren())) {
                            tmpList.add(billNode);
                        }
                    }
                } else {
                    tmpList.add(billNode);
                }
            }
        }
        if (!tmpList.isEmpty()) {
            //根据字段排序
            billList.addAll(tmpList.
                    stream().sorted(Comparator.comparing(TreeNode::getText))
                    .collect(Collectors.toList()));
        }
    }
}
