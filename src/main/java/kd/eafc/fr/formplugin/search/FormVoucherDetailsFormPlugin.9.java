package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.syset.FpyScanLabelConfConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;
import org.apache.commons.lang3.StringUtils;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener,AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener {


    private void updateRoot(FilterDto filterDto) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<Object> customParams = (List<Object>) formShowParameter.getCustomParam("voucherId");
        List<Long> billIdList = customParams.stream().
                distinct().
                map(obj -> Long.valueOf(obj.toString())).collect(Collectors.toList());
        Object sourceType = formShowParameter.getCustomParam("sourceType");
        List<DynamicObject> billsupply = null;
        String businessType = "";
        // 传过来的是发票
        if(null != sourceType && "3".equals(String.valueOf(sourceType))){
            businessType = "FP";
        }else{
            businessType = QueryServiceHelper.query("eafc_base_bill", "eafc_business.number",new QFilter("id", "=", billIdList.get(0)).toArray()).get(0).getString("eafc_business.number");
        }

        ArcCollectionDataDto arcDataDto = this.getCacheArcCollectionDataDto();
        if (arcDataDto == null) {
            // 查询archive数据
            arcDataDto = BusRelationHelper.getArcCollectionDataBatchView(billIdList,businessType, false, true);
            if("DY".equalsIgnoreCase(businessType)){
                if (arcDataDto.getBillDtoList().isEmpty() ) {
                    String eafcFileSign = "所选数据不存在";
                    getView().showMessage(eafcFileSign);
                    getView().close();
                    return;
                }
            }else{
                if (arcDataDto.getVoucherDtoList().isEmpty() ) {
                    String eafcFileSign = "所选数据不存在";
                    getView().showMessage(eafcFileSign);
                    getView().close();
                    return;
                }
            }

            arcDataDto.loadData();
            putCacheArcCollectionDataDto( arcDataDto);
        }

        TreeView treeView = this.getControl("eafc_treeviewap");


        List<ArcVoucherDto> voucherDtoList = arcDataDto.getVoucherDtoList();
        List<ArcBillDto> billDtoList = arcDataDto.getBillDtoList();

        DynamicObject firstQueryObj = null;
        if (!voucherDtoList.isEmpty()) {
            ArcVoucherDto firstVoucherDto = voucherDtoList.get(0);
            firstQueryObj = firstVoucherDto.getQueryObj();
        } else {
            ArcBillDto firstBillDto = billDtoList.get(0);
            firstQueryObj = firstBillDto.getQueryObj();
        }

        List<ArcBaseDto> baseDtoList = new ArrayList<>();
        baseDtoList.addAll(voucherDtoList);
        baseDtoList.addAll(billDtoList);
        String busNum = firstQueryObj.getString("eafc_business.number");

        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
        FileViewTreeEnum firstCoveEnum = FileViewTreeEnum.getByTableName(businessTypeDto.getFormId());
        List<String> showNodeIds = new ArrayList<>();

        // 按需过滤后的树root节点
        TreeNode rootNode = getTreeRoot(filterDto,showNodeIds, baseDtoList,firstCoveEnum, businessTypeDto);
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeView.expand(rootNode.getId());

        if (rootNode.getChildren() != null && !rootNode.getChildren().isEmpty()) {
            TreeNode treeNode = rootNode.getChildren().get(0);
            this.expandAllNode(rootNode, treeView);
            treeView.focusNode(treeNode);
            getView().getPageCache().put("TREE_FOCUS_ID_CACHE", String.valueOf(treeNode.getId()));
            this.showFirstNode(treeNode);
            getView().getPageCache().put("eafc_voucher_view_root_node_key", SerializationUtils.toJsonString(rootNode));
        }
    }

    public ArcCollectionDataDto getCacheArcCollectionDataDto() {
        String base64 = (String) getView().getPageCache().get("CACHE_ARC_COLLECT_DATA_JSON");
        return (ArcCollectionDataDto) SerializationUtils.deSerializeFromBase64(base64);
    }

    public void putCacheArcCollectionDataDto(ArcCollectionDataDto arcCollectionData) {
        String serialize = arcCollectionData.getCacheBase64();
        getView().getPageCache().put("CACHE_ARC_COLLECT_DATA_JSON", serialize);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys()).
                filter(data -> data.getInt("seq") == evt.getRowIndex() + 1).collect(Collectors.toList()).get(0);
        switch (key) {
            case "eafc_tax_pdf_url_26":
            case "eafc_tax_ofd_url_26":
            case "eafc_tax_xml_url_26":
            case "eafc_tax_pdf_url_27":
            case "eafc_tax_ofd_url_27":
            case "eafc_tax_xml_url_27":
            case "eafc_tax_pdf_url_28":
            case "eafc_tax_ofd_url_28":
            case "eafc_tax_xml_url_28":
            case "eafc_tax_pdf_url_29":
            case "eafc_tax_ofd_url_29":
            case "eafc_tax_xml_url_29":
                String fileUrl = rowData.getString(key);
                if (StringUtil.isNotEmpty(fileUrl)) {
                    String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
                    showImage(
                            realPath,
                            StringUtils.substringAfterLast(realPath, "."),
                            ""
                    );
                }
                break;
            default:
        }
    }

    class FilterDto {
        List<String> nodeTypeList;
        List<String> nodeNameList;
        List<String> fileTypeList;
        List<String> entityStatusList;
        List<String> invoiceTypeList;
        List<QFilter> fastFilter;

        public FilterDto() {
            nodeTypeList = new ArrayList<>();
            nodeNameList = new ArrayList<>();
            fileTypeList = new ArrayList<>();

            nodeNameList.add(FileViewTreeEnum.VOUCHER_INVOICE.getName());
            nodeNameList.add(FileViewTreeEnum.VOUCHER_BANK.getName());
            nodeNameList.add(FileViewTreeEnum.VOUCHER_IMAGE.getName());
            nodeNameList.add(FileViewTreeEnum.VOUCHER_OTHER.getName());

            nodeNameList.add(FileViewTreeEnum.BILL_INVOICE.getName());
            nodeNameList.add(FileViewTreeEnum.BILL_Image.getName());
            nodeNameList.add(FileViewTreeEnum.BILL_OTHER.getName());
            nodeNameList.add(FileViewTreeEnum.BILL_BANK.getName());


            nodeTypeList.add(FileViewTreeEnum.VOUCHER_INVOICE.getType());
            nodeTypeList.add(FileViewTreeEnum.VOUCHER_BANK.getType());
            nodeTypeList.add(FileViewTreeEnum.VOUCHER_IMAGE.getType());
            nodeTypeList.add(FileViewTreeEnum.VOUCHER_OTHER.getType());

            nodeTypeList.add(FileViewTreeEnum.BILL_INVOICE.getType());
            nodeTypeList.add(FileViewTreeEnum.BILL_Image.getType());
            nodeTypeList.add(FileViewTreeEnum.BILL_OTHER.getType());
            nodeTypeList.add(FileViewTreeEnum.BILL_BANK.getType());
        }

        public List<QFilter> getFastFilter() {
            return fastFilter;
        }

        public void setFastFilter(List<QFilter> fastFilter) {
            this.fastFilter = fastFilter;
        }

        public List<String> getFileTypeList() {
            return fileTypeList;
        }

        public void setFileTypeList(List<String> fileTypeList) {
            this.fileTypeList = fileTypeList;
        }

        public List<String> getEntityStatusList() {
            return entityStatusList;
        }

        public void setEntityStatusList(List<String> entityStatusList) {
            this.entityStatusList = entityStatusList;
        }

        public List<String> getInvoiceTypeList() {
            return invoiceTypeList;
        }

        public void setInvoiceTypeList(List<String> invoiceTypeList) {
            this.invoiceTypeList = invoiceTypeList;
        }

        public boolean isNotMakeFileShow( String businessType) {
            boolean flag = false;
            if (!flag && fileTypeList != null && !fileTypeList.isEmpty() && fileTypeList.contains(businessType)) {
                flag = true;
            }
            return flag;
        }

        public void filterDtoList(ArcBaseDto arcBaseDto) {
            if (arcBaseDto instanceof ArcVoucherDto) {
                ArcVoucherDto arcVoucherDto = (ArcVoucherDto) arcBaseDto;

                if (fileTypeList != null && !fileTypeList.isEmpty()) {

                }

                if (invoiceTypeList != null && !invoiceTypeList.isEmpty()) {
                    arcVoucherDto.getVoucherInvoices().
                            removeAll(arcVoucherDto.getVoucherInvoices().stream().filter(item -> invoiceTypeList.contains(item.getQueryObj().getString("invoice_type.id"))).
                                    collect(Collectors.toList()));

                    Set<ArcBillDto> voucherBills = arcVoucherDto.getVoucherBills();
                    for (ArcBillDto arcBillDto : voucherBills) {
                        Set<ArcInvoiceDto> billInvoices = arcBillDto.getBillInvoices();

                        List<ArcInvoiceDto> removeBillInvoice = billInvoices.stream().
                                filter(item -> invoiceTypeList.contains(item.getQueryObj().getString("invoice_type.id"))).
                                collect(Collectors.toList());
                        billInvoices.removeAll((removeBillInvoice));

                    }

                }

            } else if (arcBaseDto instanceof ArcBillDto) {

            }
        }


        private void filterRootTree(TreeNode treeNode) {
            if ((fastFilter == null || fastFilter.isEmpty()) && (entityStatusList == null || entityStatusList.isEmpty())) {
                return;
            }
            List<TreeNode> firstLevelChilds = treeNode.getChildren();
            if (firstLevelChilds == null || firstLevelChilds.isEmpty()) {
                return;
            }
            LinkedHashSet<String> whiteList = new LinkedHashSet<>();
            LinkedHashSet<String> deleteList = new LinkedHashSet<>();
            eachTreeNode(whiteList, deleteList, treeNode, 5, 0);

            Map<String, List<String>> historyMap = TreeNodeUtil.getTreeNodeParentMap(treeNode, new ArrayList<>(whiteList), 6);

            historyMap.values().forEach(deleteList::removeAll);
            for (String deleteId : deleteList) {
                treeNode.deleteChildNode(deleteId);
            }
        }

        private void eachTreeNode(LinkedHashSet<String> whiteList, LinkedHashSet<String> deleteList, TreeNode treeNode, int maxLevel, int currentLevel) {
            if (treeNode == null) return;
            if (maxLevel < currentLevel) return;
            String nodeId = treeNode.getId();
            String nodeType = treeNode.getType();
            String nodeText = StringUtil.isBlank(treeNode.getText()) ? "" : treeNode.getText();
            List<TreeNode> children = treeNode.getChildren();
            boolean isDelete = false;
            if (fastFilter != null && !fastFilter.isEmpty()) {
                if (!getIsTextCaption(treeNode.getText())) {
                    isDelete = true;
                }
            }
            if (entityStatusList != null && !entityStatusList.isEmpty()) {
                if (!getIsPaparCaption(treeNode)) {
                    isDelete = true;
                }
            }

            if (isDelete) {
                deleteList.add(treeNode.getId());
            } else {
                whiteList.add(treeNode.getId());
            }
            if (children != null && !children.isEmpty()) {
                for (TreeNode child : children) {
                    eachTreeNode(whiteList, deleteList, child, maxLevel, currentLevel + 1);
                }
            }
        }

        private boolean getIsPaparCaption(TreeNode node) {
            boolean falg = false;
            VoucherTreeNodeDto dto = VoucherTreeNodeDto.parse(node.getData());
            if (dto != null) {
                String entityStatus = dto.getEntityStatus();
                if (!entityStatusList.contains(entityStatus)) {
                    falg = true;
                }
            }
            return falg;
        }

        private boolean getIsTextCaption(String text) {

            int trueCount = 0;

            for (QFilter filter : fastFilter) {
                String property = filter.getProperty();
                String value = (String) filter.getValue();
                if (StringUtil.isBlank(value)) continue;
                value = value.substring(value.indexOf("#") + 1);
                String[] split = value.split("\b"); // 以非打印字符为分割
                boolean isFlag = false;
                for (String spiltText : split) {
                    boolean contains = text.contains(spiltText);
                    if (contains) {
                        isFlag = true;
                        break;
                    }
                }
                if (isFlag) {
                    trueCount++;
                }
            }
            return trueCount == fastFilter.size();
        }
    }

    /**
     * 从页面缓存读取分类配置
     */
    protected BusinessTypeDto getBusinessTypeDto() {
        String string = (String) getView().getPageCache().get("EAFC_CACHE_BUSINESS_DTO");
        if (StringUtil.isBlank(string)) {
            throw new KDBizException("不存在分类dto,请重新进入报表");
        }
        return JSONObject.parseObject(string, BusinessTypeDto.class);
    }

    private boolean isMarkPaper(String label ,int entityStatus, String fileSource){
        if(StringUtil.isBlank(label) || StringUtil.isBlank(fileSource)){
            if(entityStatus == 2){
                return true;
            }
            return false;
        }
        QFilter filter1 = new QFilter("enable", "=", FpyScanLabelConfConstant.Enable.VAR_1.getValue()).and("fpy_config_type", "=", fileSource);
        DynamicObject[] configs = BusinessDataServiceHelper.load("fpy_scan_label_conf", EafcUtil.getAllFieldSql("fpy_scan_label_conf"), new QFilter[]{filter1});
        if (configs == null || configs.length == 0) return false;
        List<Map<String, String>> labelConfigs = new ArrayList<>();
        for (DynamicObject config : configs) {
            DynamicObjectCollection entries = config.getDynamicObjectCollection("fpy_entryentity");
            for (DynamicObject entry : entries) {
                Map<String, String> map = new HashMap<>();
                map.put("fpy_scan_num", entry.getString("fpy_scan_num"));
                map.put("fpy_scan_name", entry.getString("fpy_scan_name"));
                map.put("fpy_label_name", entry.getString("fpy_label_name"));
                labelConfigs.add(map);
            }
        }
        if(labelConfigs.isEmpty())  return false;
        List<String> labelList = Arrays.asList(label.split(","));
        return isLabelMatched(labelList, labelConfigs);
    }
    public boolean isLabelMatched(List<String> labelList, List<Map<String, String>> labelConfigs) {
        for (Map<String, String> config : labelConfigs) {
            String scanNum = config.get("fpy_scan_num");
            String scanName = config.get("fpy_scan_name");
            String labelName = config.get("fpy_label_name");
            if (StringUtils.isNotEmpty(scanNum) && labelList.contains(scanNum)) {
                if ("1".equals(labelName)) return true;
                continue;
            }
            if (StringUtils.isNotEmpty(scanName) && labelList.contains(scanName) && "1".equals(labelName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("imageIndex".equals(eventName)) {
            TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("eafc_voucher_view_root_node_key"), TreeNode.class);
            String focusId = getView().getPageCache().get("TREE_FOCUS_ID_CACHE");
            List<TreeNode> nodeList = new ArrayList<>();

            this.eachAllTreeNode(nodeList, rootNode, 5, 0);
            int currPosition = -1;
            for (int i = 0; i < nodeList.size(); i++) {
                TreeNode treeNode = nodeList.get(i);
                if (StringUtils.contains(focusId, treeNode.getId())) {
                    currPosition = i;
                    break;
                }
            }

            if (currPosition != -1 && StringUtils.isNotEmpty(eventArgs)) {
                JSONObject operaJson = JSONObject.parseObject(eventArgs);
                String opera = operaJson.getString("type");
                int newPosition = currPosition;

                if (StringUtils.equals(opera, "prev")) {
                    if (currPosition - 1 < 0) {
                        getView().showSuccessNotification("已经到顶");
                    } else {
                        newPosition = currPosition - 1;
                    }
                } else if (StringUtils.equals(opera, "next")) {
                    if (currPosition + 1 >= nodeList.size()) {
                        getView().showSuccessNotification("已经到底");
                    } else {
                        newPosition = currPosition + 1;
                    }
                }

                TreeNode treeNode = nodeList.get(newPosition);
                TreeView treeView = this.getControl("eafc_treeviewap");
                treeView.focusNode(treeNode);
                this.handleTreeNode(treeNode.getId());
            }
        }
    }

    private void eachAllTreeNode(List<TreeNode> resultList, TreeNode treeNode, int maxLevel, int currentLevel) {
        if (treeNode == null || currentLevel > maxLevel) return;
        resultList.add(treeNode);
        if (currentLevel == maxLevel) return;
        List<TreeNode> children = treeNode.getChildren();
        if (children != null && !children.isEmpty()) {
            for (TreeNode child : children) {
                eachAllTreeNode(resultList, child, maxLevel, currentLevel + 1);
            }
        }
    }
}
