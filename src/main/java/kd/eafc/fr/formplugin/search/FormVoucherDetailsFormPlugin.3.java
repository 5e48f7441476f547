package kd.eafc.fr.formplugin.search;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener,
        AfterSearchClickListener, HyperLinkClickListener {

    private static final List<String> imageSysList = Arrays.asList("1", "2");

    private void showDetailTree() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Object> customParams = (List<Object>) formShowParameter.getCustomParam("voucherId");
        String isBatchViewDownload = (String) formShowParameter.getCustomParam("HAS_BATCH_VIEW_DOWNLOAD");
        if (Boolean.FALSE.toString().equals(isBatchViewDownload)) {
            this.getView().setVisible(false, "eafc_bar_export","eafc_bar_print");
        }
        List<Long> billIdList = customParams.stream().distinct().map(obj -> Long.valueOf(obj.toString())).collect(Collectors.toList());
        Object sourceType = formShowParameter.getCustomParam("sourceType");
        List<DynamicObject> billsupply = null;
        String businessType = "";
        if (null != sourceType && "3".equals(String.valueOf(sourceType))) { // 票据数据参数
            businessType = "FP";
        } else {
            DynamicObjectCollection collection = QueryServiceHelper.query("eafc_base_bill", "eafc_business.number", new QFilter("id", "=", billIdList.get(0)).toArray());
            if (collection.isEmpty()) {
                // 所选数据不存在
                this.getView().showMessage("所选数据不存在");
                this.getView().close();
                return;
            }
            businessType = collection.get(0).getString("eafc_business.number");
            if (StringUtil.isBlank(businessType)) {
                // 业务类型为空时按凭证处理
                businessType = "PZ";
            }
        }
        //凭证、单据数据
        ArcCollectionDataDto arcDataDto = BusRelationHelper.getArcCollectionDataBatchView(billIdList, businessType, false, true);
        //没有任何凭证数据
        // 设置的业务类型是单据便查询单据数据
        if ("DY".equalsIgnoreCase(businessType)) {
            if (arcDataDto.getBillDtoList().isEmpty()) {
                // 所选数据不存在
                String eafcFileSign = "所选数据不存在";
                this.getView().showMessage(eafcFileSign);
                this.getView().close();
                return;
            }
        } else {
            if (arcDataDto.getVoucherDtoList().isEmpty()) {
                // 所选数据不存在
                String eafcFileSign = "所选数据不存在";
                this.getView().showMessage(eafcFileSign);
                this.getView().close();
                return;
            }
        }
        arcDataDto.loadData();
        putCacheArcCollectionDataDto(arcDataDto);
        TreeView treeView = (TreeView) this.getView().getControl("eafc_treeviewap");
        List<ArcVoucherDto> voucherDtoList = arcDataDto.getVoucherDtoList();
        List<ArcBillDto> billDtoList = arcDataDto.getBillDtoList();
        DynamicObject firstQueryObj = null;
        List<ArcBaseDto> baseDtoList = new ArrayList<>();
        baseDtoList.addAll(voucherDtoList);
        baseDtoList.addAll(billDtoList);
        if (!voucherDtoList.isEmpty()) {
            ArcVoucherDto firstVoucherDto = voucherDtoList.get(0);
            firstQueryObj = firstVoucherDto.getQueryObj();
        } else {
            ArcBillDto firstBillDto = billDtoList.get(0);
            firstQueryObj = firstBillDto.getQueryObj();
        }
        String busNum = firstQueryObj.getString("eafc_business.number");
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
        FileViewTreeEnum firstCoveEnum = FileViewTreeEnum.getByTableName(businessTypeDto.getFormId());
        List<String> showNodeIds = new ArrayList<>();
        FilterDto filterDto = new FilterDto();
        TreeNode rootNode = getTreeRoot(filterDto, showNodeIds, baseDtoList, firstCoveEnum, businessTypeDto);
        if (rootNode == null) {
            return;
        }
        List<TreeNode> children = rootNode.getChildren();
        if (!children.isEmpty()) {
            treeView.addNode(rootNode);
            treeView.expand(rootNode.getId());
            TreeNode treeNode = rootNode.getChildren().get(0);
            expandAllNode(rootNode, treeView);
            treeView.focusNode(treeNode);
        }
        treeView.setMulti(false);
        treeView.setRootVisible(true);
        treeView.setDraggable(true);
        treeView.setDroppable(true);
        this.showDefaultFile(firstQueryObj);
        TreeNode firstChild = rootNode.getChildren().get(0);
        //业务基本信息
        this.showDefaultBusiness(firstQueryObj.getPkValue(), firstChild);
        getView().getPageCache().put("eafc_voucher_view_root_node_key", SerializationUtils.toJsonString(rootNode));
    }

    private TreeNode getTreeRoot(FilterDto filterDto, List<String> showNodeIds, List<ArcBaseDto> baseDtoList, FileViewTreeEnum firstCoveEnum, BusinessTypeDto businessTypeDto) {
        String rootId = createNodeId("root");
        showNodeIds.add(rootId);
        String rootName = businessTypeDto.getName();
        TreeNode root = new TreeNode("", rootId, rootName + String.format(" (%s)", baseDtoList.size()));

        for (int i = 0; i < baseDtoList.size(); i++) {
            ArcBaseDto arcBaseDto = baseDtoList.get(i);
            filterDto.filterDtoList(arcBaseDto);
            DynamicObject queryObj = arcBaseDto.getQueryObj();
            TreeNode cover = null;
            DynamicObjectCollection entryFileDyObjs = null;
            if (!StringUtils.equals("eafc_invoice", businessTypeDto.getFormId())) {

                entryFileDyObjs = queryObj.getDynamicObjectCollection("eafc_entryfile");
                if (CollectionUtils.isEmpty(entryFileDyObjs)) {
                    String eafcFileSign = "所选条目" + queryObj.getString("eafc_file_sign") + queryObj.getString("eafc_file_code") + "没有文件";
                    this.getView().showMessage(eafcFileSign);
                    this.getView().close();
                    return null;
                }
            }
            if (null != entryFileDyObjs) {
                entryFileDyObjs.sort(Comparator.comparing(entryFile -> entryFile.getInt("eafc_filetype")));
                if (FileViewTreeEnum.VOUCHER_COVER == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String text = entryFileDyObjs.get(0).getString("eafc_sign");
                    if (arcBaseDto.isRelation()) {
                        text = text + " 【关联】";
                    }
                    String nodeId = createNodeId(filePkId);
                    cover = new TreeNode(root.getId(), nodeId, text);
                    getVoucherTree(filterDto, (ArcVoucherDto) arcBaseDto, cover, filePkId, showNodeIds);
                    if(!filterDto.getFileTypeList().isEmpty()){
                        if(!filterDto.getFileTypeList().contains("凭证-封面")){
                            root.addChild(cover);
                        }else{
                            if(cover.getChildren() != null && !cover.getChildren().isEmpty()){
                                root.addChild(cover);
                            }
                        }
                    }else{
                        root.addChild(cover);
                    }
                } else if (FileViewTreeEnum.BILL_COVER == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    DynamicObject billFileListObj = BusinessDataServiceHelper.loadSingle(queryObj.getPkValue(), "eafc_bill");
                    String text = entryFileDyObjs.get(0).getString("eafc_sign");
                    DynamicObject relation = getRelation(queryObj.getPkValue());
                    if (null != relation) {
                        text = text + " 【关联】";
                    }
                    String nodeId = createNodeId(filePkId);
                    cover = new TreeNode(root.getId(), nodeId, text);
                    root.addChild(cover);
                    getBillTree(filterDto, (ArcBillDto) arcBaseDto, cover, nodeId, showNodeIds);
                } else if (FileViewTreeEnum.ROOT_BANK == firstCoveEnum) {
                    DynamicObject billFileListObj = queryObj;
                    getBnakTree(billFileListObj, entryFileDyObjs.get(0), root, showNodeIds, i);
                    cover = root.getChildren().get(0);
                } else if (FileViewTreeEnum.ASSETSCARD == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String nodeId = createNodeId(filePkId);
                    String text = entryFileDyObjs.get(0).getString("eafc_sign");
                    cover = new TreeNode(root.getId(), nodeId, text);
                    showNodeIds.add(nodeId);
                    root.addChild(cover);
                    getAssetsCardTree(filterDto, (ArcVoucherDto) arcBaseDto, cover, nodeId, showNodeIds);
                } else {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String nodeId = createNodeId(filePkId);
                    String text = entryFileDyObjs.get(0).getString("eafc_sign");
                    cover = new TreeNode(root.getId(), nodeId, text);
                    showNodeIds.add(nodeId);
                    List<TreeNode> appendList = new ArrayList<>();
                    getVoucherAppend(filterDto, (ArcVoucherDto) arcBaseDto, appendList, cover);
                    root.addChild(cover);
                    if (appendList.size() > 0) {
                        cover.addChildren(appendList);
                        for (TreeNode treeNode : appendList) {
                            treeNode.setType(FileViewTreeEnum.OTHER.getType());
                            showNodeIds.add(nodeId);
                        }
                    }
                }
            }
            if (FileViewTreeEnum.ROOT_INVOICE == firstCoveEnum) {
                DynamicObject voucherInvoiceFileListObj = queryObj;
                getInvoiceTree(voucherInvoiceFileListObj, root, showNodeIds);
                cover = root.getChildren().get(0);
            }
            if (null != cover) {
                cover.setType(firstCoveEnum.getType());
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(queryObj.getString("id"), null, "beforeBindData");
                int eafcEntityStatus = queryObj.getInt("eafc_entity_status");
                if (2 == eafcEntityStatus) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                cover.setData(dto);
            }
        }
        if (firstCoveEnum != FileViewTreeEnum.VOUCHER_COVER) {
            this.getView().setVisible(false, "eafc_flexpanelap8", "eafc_sh_filter_btn");
        }
        filterDto.filterRootTree(root);
        return root;
    }

    /**
     * 固定资产卡片下添加附件、影像子节点
     *
     * @param filterDto     过滤条件
     * @param voucherDto    凭证信息
     * @param assetsCard    固定资产卡片TreeNode
     * @param nodeId        固定资产卡片Id
     * @param showNodeIds   显示节点id集合
     */
    private void getAssetsCardTree(FilterDto filterDto, ArcVoucherDto voucherDto, TreeNode assetsCard, String nodeId, List<String> showNodeIds) {
        // 这里当做凭证来查询的 直接获取queryObj
        DynamicObject dynamicObject = voucherDto.getQueryObj();
        TreeNode append = new TreeNode(assetsCard.getId(), nodeId + "assetsCardAppend", "固定资产卡片-附件");
        List<TreeNode> appendList = new ArrayList<>();
        //1、固定资产卡片-附件
        getVoucherAppend(filterDto, voucherDto, appendList, append);
        if (appendList.size() > 0) {
            assetsCard.addChild(append);
            append.addChildren(appendList);
            append.setText("固定资产卡片-附件 (" + appendList.size() + ")");
            for (TreeNode treeNode : appendList) {
                treeNode.setType(FileViewTreeEnum.ASSETSCARD_OTHER.getType());
                showNodeIds.add(nodeId);
            }
        }
        //2、固定资产卡片-影像
        TreeNode image = new TreeNode(assetsCard.getId(), nodeId + "assetsCardImage", "固定资产卡片-影像");
        List<TreeNode> imageList = new ArrayList<>();
        getAssetsCardImageInfo(dynamicObject, imageList, image);
        if (imageList.size() > 0) {
            assetsCard.addChild(image);
            image.addChildren(imageList);
            image.setText("固定资产卡片-影像 (" + imageList.size() + ")");
            for (TreeNode treeNode : imageList) {
                showNodeIds.add(nodeId);
            }
        }
    }

    /**
     * 获取固定资产卡片影像，字段eafc_filetype =2 、eafc_file_source=1,2
     * @param assetsCard 固定资产卡片dynamicObject
     * @param assetsCardImageList 固定资产卡片-影像子节点集合
     * @param assetsCardImage 固定资产卡片-影像treenode
     */
    private void getAssetsCardImageInfo(DynamicObject assetsCard, List<TreeNode> assetsCardImageList, TreeNode assetsCardImage) {
        // 影像
        List<DynamicObject> collectList = assetsCard.getDynamicObjectCollection("eafc_entryfile").stream()
            .filter(dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype")))
            .filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source")))
            .sorted(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder())).
                thenComparing((DynamicObject dynamicObject) -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder())))
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collectList)){
            return;
        }
        getImageFileTreeNode(assetsCard, collectList, assetsCardImage, assetsCardImageList);
    }

    /**
     * 根节点下添加发票节点
     *
     * @param voucherInvoiceFileListObj 发票数据
     * @param root 根节点
     * @param showNodeIds 显示节点id集合
     */
    private void getInvoiceTree(DynamicObject voucherInvoiceFileListObj, TreeNode root, List<String> showNodeIds) {
        if (null != voucherInvoiceFileListObj) {
            int eafcEntityStatus = voucherInvoiceFileListObj.getInt("eafc_entity_status");
            String text = "未知发票";
            String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");
            DynamicObject invoiceType = voucherInvoiceFileListObj.getDynamicObject("invoice_type");
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(voucherInvoiceFileListObj.getString("id"), null, "getInvoiceTree");
            boolean isPaper = isMarkPaper(voucherInvoiceFileListObj.getString("fpy_file_label"), eafcEntityStatus, voucherInvoiceFileListObj.getString("eafc_file_source"));
            if (isPaper) {
                // 【纸】发票类型_发票号码
                text = String.format("%S_%s 【纸】", invoiceType.getString("name"), invoiceNo);
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                // 发票类型_发票号码
                text = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
            }
            String fileSource = voucherInvoiceFileListObj.getString("eafc_file_source");
            if (fileSource != null && (fileSource.equals("1") || fileSource.equals("2"))) {
                text = String.format("【影】%s", text);
            }
            TreeNode voucherinvoiceNode;
            if (StringUtils.isEmpty(invoiceNo)) {
                voucherinvoiceNode = new TreeNode(root.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")), "未知发票号");
            } else {
                voucherinvoiceNode = new TreeNode(root.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")), text);
            }
            dto.setInvoiceType(invoiceType.getString( "id"));
            voucherinvoiceNode.setData(dto);
            voucherinvoiceNode.setType(FileViewTreeEnum.ROOT_INVOICE.getType());
            root.addChild(voucherinvoiceNode);
            showNodeIds.add(voucherinvoiceNode.getId());
        }
    }


    private void getBnakTree(DynamicObject billFileListObj, DynamicObject fileObj, TreeNode root, List<String> showNodeIds, int i) {
        if (null != billFileListObj) {
            int eafcEntityStatus = billFileListObj.getInt("eafc_entity_status");
            String fileSign = billFileListObj.getString("eafc_file_sign");
            String fileCode = billFileListObj.getString("eafc_file_code");
            String text = fileObj.getString("eafc_sign");
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billFileListObj.getString("id"), null, "getBnakTree");
            if (2 == eafcEntityStatus) {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
            }
            String fileId = billFileListObj.getDynamicObjectCollection("eafc_entryfile").get(0).getString("id");
            TreeNode bankNode = new TreeNode(root.getId(), createNodeId(fileId), text);
            bankNode.setType(FileViewTreeEnum.ROOT_BANK.getType());
            bankNode.setData(dto);
            root.addChild(bankNode);
            showNodeIds.add(bankNode.getId());
        }
    }


    /**
     * 通过关系表校验单据是否有关联
     */
    private DynamicObject getRelation(Object pkValue) {
        //关联信息
        QFilter query = new QFilter("eafc_billid", "=", pkValue).or(new QFilter("eafc_upper_billid", "=", pkValue));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_relation", "fid", query.toArray());
        return dynamicObject;
    }
}
