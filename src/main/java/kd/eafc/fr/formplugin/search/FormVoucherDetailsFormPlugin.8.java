package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.service.impl.WaterCallRecordServiceImpl;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        TreeNodeCheckListener, CountDownListener,
        FilterContainerInitListener, AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);

    private void showImage(String url, String fileType, String rotationAngle) {
        String name = url.substring(url.lastIndexOf("/") + 1);
        try {
            url = url.substring(0, url.lastIndexOf("/") + 1) + URLEncoder.encode(name, "UTF-8");
            logger.info("转码后地址={}", url);
        } catch (UnsupportedEncodingException e) {
            logger.error("转码失败", e);
        }
        WaterCallRecordServiceImpl waterCallRecordService = new WaterCallRecordServiceImpl();
        List<Map<String, Object>> urlList = new ArrayList<>(3);
        Map<String, Object> urlMap = new HashMap<>(4);
        this.getView().getEntityId();
        WaterMark waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
        Long waterMarkUserId = (Long)this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");
        url = FileUtils.getOfdToPdfUrl(url);
        Map<String, String> map = null;
        if (waterMarkUserId != null && waterMark != null) {
            String waterMarkRemark = (String)this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK");
            Map<String, String> waterRelMap = waterCallRecordService.getFileByDbCache(waterMarkUserId, waterMarkRemark, JSON.toJSONString(waterMark), Collections.singletonList(url));
            if (waterRelMap.size() == 0) {
                map = new HashMap<>();
            } else {
                String waterMarkUrl = (String)waterRelMap.values().stream().findFirst().get();
                map = UrlServiceUtils.getAttachmentPreviewUrlAndType(waterMarkUrl, fileType, null, "eafc_water_call_record");
            }
        } else {
            map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null, "eafc_water_call_record");
        }
        urlMap.putAll(map);
        int rotateDeg = 0;
        if (StringUtils.isNotEmpty(rotationAngle)) {
            rotateDeg = Integer.valueOf(rotationAngle).intValue();
        }
        urlMap.put("rotateDeg", Integer.valueOf(rotateDeg));
        urlMap.put("pixel", "");
        urlMap.put("region", "");
        String displayFlag;
        if ("png".equalsIgnoreCase(fileType) || "jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)) {
            displayFlag = "showImage";
        } else {
            displayFlag = "showOther";
        }
        urlList.add(urlMap);
        CustomControl customControl = (CustomControl)this.getControl("eafc_customcontrolap");
        JSONObject customControlMap = new JSONObject();
        customControlMap.put("pageId", this.getView().getPageId());
        customControlMap.put("list", urlList);
        customControlMap.put("flexKey", "#eafc_splitpanelap1");
        customControlMap.put("displayFlag", "showImage");
        if (StringUtils.isNotEmpty(displayFlag)) {
            customControlMap.put("displayFlag", displayFlag);
        }
        customControlMap.put("time", Long.valueOf(System.currentTimeMillis()));
        customControl.setData(customControlMap);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        TreeView treeView = (TreeView)getView().getControl("eafc_treeviewap");
        String changName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        if ("eafc_check_multi".equals(changName)) {
            treeView.setMulti(Boolean.valueOf(String.valueOf(newValue)));
            return;
        }
        if (null != oldValue && oldValue.equals(newValue)) return;
        if (!getStaticSelectList().contains(changName) && !"eafc_select_0".equals(changName)) return;

        Boolean newBoolean = Boolean.valueOf(String.valueOf(newValue));
        String cachedFirstName = getPageCache().get("firstChangeName");
        if (StringUtils.isEmpty(cachedFirstName)) {
            getPageCache().put("firstChangeName", changName);
            getPageCache().put("firstChangeValue", newValue.toString());
        }

        String firstNewValue = getPageCache().get("firstChangeValue");
        String firstChangeName = getPageCache().get("firstChangeName");
        Boolean firstNewBoolean = Boolean.valueOf(firstNewValue);
        if (!firstNewBoolean && !"eafc_select_0".equals(changName)) {
            getModel().setValue("eafc_select_0", false);
            return;
        }
        if ("eafc_select_0".equals(changName)) {
            if ("eafc_select_0".equals(changName) && !newBoolean && !firstChangeName.equals("eafc_select_0")) return;
            if ("eafc_select_0".equals(changName)) {
                for (String select : getStaticSelectList()) {
                    if ("eafc_select_1".equals(select)) continue;
                    getModel().setValue(select, newValue);
                }
            }
        }

        Boolean allres = true;
        for (String select : getStaticSelectList()) {
            if (select.equals(changName)) continue;
            allres = allres&& Boolean.valueOf(getModel().getValue(select).toString());
        }
        if (allres && newBoolean) {
            getModel().setValue("eafc_select_0", true);
        } else {
            getModel().setValue("eafc_select_0", false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    private void showFirstNode(TreeNode treeNode) {
        VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(treeNode.getData());
        Long businessId = Long.valueOf(String.valueOf(data.getPkId()));
        DynamicObject bill =
            BusinessDataServiceHelper.loadSingle(businessId, "eafc_base_bill");
        String fileUrl = bill.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_fileurl");
        String rotationAngle = bill.getDynamicObjectCollection("eafc_entryfile").get(0).getString("fpy_rotation_angle");
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
        this.showImage(realPath, StringUtils.substringAfterLast(realPath, "."), rotationAngle);
        this.showDefaultBusiness(bill.getPkValue(), treeNode);
    }

    private void expandAllNode(TreeNode treeNode, TreeView treeView) {
        treeView.expand(treeNode.getId());
        expandChildNode(treeNode.getChildren(), treeView);
        for (int i = 0; i < treeNode.getChildren().size(); i++) {
            if (i > 0) {
                treeView.collapse(treeNode.getChildren().get(i).getId());
            }
        }
    }

    private void expandChildNode(List<TreeNode> rootNodes, TreeView treeView) {
        if (CollectionUtils.isEmpty(rootNodes)) {
            return;
        }
        for (TreeNode child : rootNodes) {
            treeView.expand(child.getId());
            expandChildNode(child.getChildren(), treeView);
        }
    }

    private static void delNotSelect(Boolean selected, TreeNode rootNode, FileViewTreeEnum voucherOther) {
        if (!selected) {
            extracted(rootNode, voucherOther);
        }
    }

    private static void extracted(TreeNode rootNode, FileViewTreeEnum voucherOther) {
        TreeNode treeNodeByText = rootNode.getTreeNodeByText(voucherOther.getName(), 5);
        if (null != treeNodeByText) {
            rootNode.deleteChildNode(treeNodeByText.getId());
            extracted(rootNode, voucherOther);
        }
    }

    private String createNodeId(String id) {
        return UUID.randomUUID().toString().replace("-", "") + "_" + id;
    }

    public void onCountDownEnd(CountDownEvent evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (key.equals("eafc_countdownap")) {
            TreeView treeView = (TreeView)getView().getControl("eafc_treeviewap");
            String focusId = getView().getPageCache().get("TREE_FOCUS_ID_CACHE");
            focusId = StringUtil.isBlank(focusId) ? treeView.getTreeState().getFocusNodeId() : focusId;
            treeView.treeNodeClick(null, focusId);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    public void filterContainerInit(FilterContainerInitEvent evt) {
        List<FilterColumn> commonColumns = evt.getCommonFilterColumns();
        evt.getSchemeFilterColumns();
        List<FilterColumn> fastFilterColumns = evt.getFastFilterColumns();
        FilterColumn fastColumn = fastFilterColumns.get(0);
        fastColumn.setCaption(new LocaleString("文档题名"));
        CommonFilterColumn fileTypeFilterColumn =  null;
        Optional<FilterColumn> firstOpt = commonColumns.stream().filter(item -> "fpy_file_type".equals(item.getFieldName())).findFirst();
        if (firstOpt.isPresent()) {
            fileTypeFilterColumn= (CommonFilterColumn) firstOpt.get();
        } else {
            fileTypeFilterColumn= new CommonFilterColumn();
            fileTypeFilterColumn.setCaption(new LocaleString("文件类型"));
            fileTypeFilterColumn.setId("fpy_dy_file_type");
            fileTypeFilterColumn.setFieldName("fpy_file_type");
            commonColumns.add(fileTypeFilterColumn);
        }
        List<Object> fpyFileTypeSelectList = getCurrentFilterColumnSelectList(fileTypeFilterColumn, "fpy_file_type");
        MainEntityType volumefileEnType = EntityMetadataCache.getDataEntityType("eafc_volumefile_filter");
        ComboProp fileTypeProp = (ComboProp)volumefileEnType.getProperty("fpy_file_type");
        ComboProp entityStatusProp = (ComboProp)volumefileEnType.getProperty("fpy_entity_status");
        List<ComboItem> fileTypeComboItems = fileTypeProp.getComboItems().stream().map(item -> new ComboItem(new LocaleString(item.getName().getLocaleValue_zh_CN()), item.getValue())).collect(Collectors.toList());
        fileTypeFilterColumn.setComboItems(fileTypeComboItems);
        fileTypeFilterColumn.setMulti(true);

        CommonFilterColumn entityStatusFilterColumn = new CommonFilterColumn();
        entityStatusFilterColumn.setCaption(new LocaleString("是否存在纸质文档"));
        entityStatusFilterColumn.setId("fpy_dy_entity_status");
        entityStatusFilterColumn.setFieldName("fpy_entity_status");
        List<ComboItem> entityStatusComboItems = entityStatusProp.getComboItems().stream().map(item -> new ComboItem(new LocaleString(item.getName().getLocaleValue_zh_CN()), item.getValue())).collect(Collectors.toList());
        entityStatusFilterColumn.setMulti(true);
        entityStatusFilterColumn.setComboItems(entityStatusComboItems);
        commonColumns.add(entityStatusFilterColumn);
        // 未选择文件类型或选中了指定项时，增加发票类型过滤列
        if (fpyFileTypeSelectList == null || fpyFileTypeSelectList.isEmpty() || fpyFileTypeSelectList.contains("") || fpyFileTypeSelectList.contains("eafc_select_0") || fpyFileTypeSelectList.contains("eafc_select_5")) {
            CommonBaseDataFilterColumn invoiceFilterColumn = new CommonBaseDataFilterColumn();
            invoiceFilterColumn.setCaption(new LocaleString("发票类型"));
            invoiceFilterColumn.setId("fpy_dy_invoicetype");
            invoiceFilterColumn.setFieldName("fpy_invoicetype");
            invoiceFilterColumn.setEntryEntity("bd_invoicetype");
            DynamicObjectCollection queryInvoiceType = QueryServiceHelper.query("bd_invoicetype", "id,name", new QFilter[0]);
            List<ComboItem> invoiceTypeComboItems = queryInvoiceType.stream().map(item -> new ComboItem(new LocaleString((String) item.getString("name")), item.getString("id"))).collect(Collectors.toList());
            invoiceFilterColumn.setMulti(true);
            invoiceFilterColumn.setComboItems(invoiceTypeComboItems);
            commonColumns.add((FilterColumn) invoiceFilterColumn);
        }
    }

    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
        afterBindDataEvent.getSource();
    }

    public void click(SearchClickEvent searchClickEvent) {
        QFilter entityStatusQfilter = searchClickEvent.getQFilter("fpy_entity_status");
        QFilter fileTypeQfilter = searchClickEvent.getQFilter("fpy_file_type");
        QFilter invoiceTypeQfilter = searchClickEvent.getQFilter("fpy_invoicetype.id");
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        MainEntityType volumefileEnType = EntityMetadataCache.getDataEntityType("eafc_volumefile_filter");
        ComboProp fileTypeProp = (ComboProp)volumefileEnType.getProperty("fpy_file_type");
        ComboProp entityStatusProp = (ComboProp)volumefileEnType.getProperty("fpy_entity_status");
        List<String> fileTypeList = new ArrayList();
        List<String> entityStatusList = new ArrayList();
        List<String> invoiceTypeList = new ArrayList();
        List<String> fullFileTypeTextList = new ArrayList();
        List<String> fullEntityStatusTextList = new ArrayList();
        fileTypeProp.getComboItems().stream().forEach(item -> fullFileTypeTextList.add(item.getName().getLocaleValue_zh_CN()));
        entityStatusProp.getComboItems().stream().forEach(item -> fullEntityStatusTextList.add(item.getValue()));
        List<String> fullInvoiceTypeTextList = QueryServiceHelper.queryPrimaryKeys("bd_invoicetype", new QFilter[0], (String)null, 100).stream().map(item -> item.toString()).collect(Collectors.toList());
        if (entityStatusQfilter != null) {
            Object entityStatusVal = entityStatusQfilter.getValue();
            if (entityStatusVal instanceof String) {
                entityStatusList.add((String)entityStatusVal);
            } else {
                entityStatusList.addAll((List)entityStatusVal);
            }

            if (!entityStatusList.isEmpty()) {
                List<String> tempList = (List) fullEntityStatusTextList.stream().filter(entityStatusList::contains).collect(Collectors.toList());
                fullEntityStatusTextList.removeAll(tempList);
            } else {
                fullEntityStatusTextList.clear();
            }
        } else {
            fullEntityStatusTextList.clear();
        }
        if (invoiceTypeQfilter != null) {
            Object tmpVal = invoiceTypeQfilter.getValue();
            if (tmpVal instanceof Long) {
                invoiceTypeList.add(tmpVal.toString());
            } else {
                invoiceTypeList.addAll((Collection)((List)tmpVal).stream().map(Object::toString).collect(Collectors.toList()));
            }

            if (!invoiceTypeList.isEmpty()) {
                List<String> tempList = (List)fullInvoiceTypeTextList.stream().filter(invoiceTypeList::contains).collect(Collectors.toList());
                fullInvoiceTypeTextList.removeAll(tempList);
            } else {
                fullInvoiceTypeTextList.clear();
            }
        } else {
            fullInvoiceTypeTextList.clear();
        }

        if (fileTypeQfilter != null) {
            Object fileTypeVal = fileTypeQfilter.getValue();
            if (fileTypeVal instanceof String) {
                fileTypeList.add((String)fileTypeVal);
            } else {
                fileTypeList.addAll((List)fileTypeVal);
            }

            if (!fileTypeList.isEmpty()) {
                List<String> tempList = (List)fileTypeProp.getComboItems().stream().filter(item -> fileTypeList.contains(item.getValue())).map(item -> item.getName().getLocaleValue_zh_CN()).collect(Collectors.toList());
                fullFileTypeTextList.removeAll(tempList);
            } else {
                fullFileTypeTextList.clear();
            }
        } else {
            fullFileTypeTextList.clear();
        }

        FilterDto filterDto = new FilterDto();
        filterDto.setEntityStatusList(fullEntityStatusTextList);
        filterDto.setFileTypeList(fullFileTypeTextList);
        filterDto.setInvoiceTypeList(fullInvoiceTypeTextList);
        filterDto.setFastFilter(fastQFilters);
        this.updateRoot(filterDto);
    }

}
