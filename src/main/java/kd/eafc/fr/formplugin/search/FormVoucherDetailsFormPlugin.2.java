package kd.eafc.fr.formplugin.search;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.constant.custom.cache.CacheTypeConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.formrep.DetailViewDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.PrintShieldService;
import kd.eafc.common.service.impl.FilePrintServiceImpl;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import org.apache.commons.lang3.StringUtils;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        TreeNodeCheckListener,CountDownListener,FilterContainerInitListener, AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener {
    // 左侧树checkNode 触发方法
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("eafc_voucher_view_root_node_key"), TreeNode.class);
        TreeView treeView = this.getView().getControl("eafc_treeviewap");
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        List<TreeNode> objects = new ArrayList<>();
        for (Map<String, Object> node : checkedNodes) {
            String pid = String.valueOf(node.get("parentid"));
            while (StringUtils.isNotBlank(pid)) {
                TreeNode treeNode = rootNode.getTreeNode(pid, 5);
                objects.add(treeNode);//父节点
                pid = treeNode.getParentid();
            }
        }
    }
    
    /**
     * 校验点击节点具体的ID
     */
    private boolean checkClickItem(String nodeId) {
        boolean istrue = true;
        if (null != nodeId) {
            //过滤父节点
            if (nodeId.endsWith("bill")) {
                istrue = false;
            }
            if (nodeId.endsWith("Invoice")) {
                istrue = false;
            }
            if (nodeId.endsWith("bank")) {
                istrue = false;
            }
            if (nodeId.endsWith("Bank")) {
                istrue = false;
            }
            if (nodeId.endsWith("Append")) {
                istrue = false;
            }
            if (nodeId.endsWith("root")) {
                istrue = false;
            }
            
            if (nodeId.endsWith("Image")) {
                istrue = false;
            }
            if (nodeId.endsWith("FPY-EAFC-CUS-BUS-TYPE-SPECIAL")) {
                istrue = false;
            }
            
        } else {
            istrue = false;
        }
        return istrue;
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        
        if ("eafc_bar_export".equals(key)) {
        } else if ("eafc_bar_print".equals(key)) {
            // 打印实现
            this.printFiles();
            
        } else if ("eafc_bar_switch".equals(key)) {
            String cacheMulti = this.getView().getPageCache().get("CACHE_TREEVIEW_MULTI");
            TreeView treeView = this.getView().getControl("eafc_treeviewap");
            if (Boolean.TRUE.toString().equals(cacheMulti)) {
                treeView.setMulti(false);
                this.getView().getPageCache()
                        .put("CACHE_TREEVIEW_MULTI", Boolean.FALSE.toString());
            } else {
                treeView.setMulti(true);
                this.getView().getPageCache()
                        .put("CACHE_TREEVIEW_MULTI", Boolean.TRUE.toString());
            }
            
        }else if("eafc_batch_print".equals(key)){
            this.batchPrintFiles();
        }
    }
    
    /**
     * 勾选状态下：找父节点下所有子节点 单选状态下：找父节点下所有子节点
     */
    private void printFiles() {
        TreeView treeView = this.getView().getControl("eafc_treeviewap");
        TreeView.TreeState treeState = treeView.getTreeState();
        
        // 获取选中的树节点
        List<Map<String, Object>> checkedNodes = treeState.getCheckedNodes();
        List<Map<String, Object>> selectedNodes = treeState.getSelectedNodes();
        
        // 这个链表可能和cacheid 只获取的focus 的一致
        String selectedNodeId = treeState.getSelectedNodeId();
        List<String> checkedNodeIds = treeState.getCheckedNodeIds();
        
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("eafc_voucher_view_root_node_key"), TreeNode.class);
        
        if (checkedNodeIds.isEmpty()) {
            String focusNodeId = treeState.getFocusNodeId();
            if (StringUtil.isNotBlank(focusNodeId)) {
                checkedNodeIds.add(focusNodeId);
            }
        }
        List<TreeNode> treeNodes = TreeNodeUtil.getTreeNodeListByIds(rootNode, checkedNodeIds, 8);
        
        List<TreeNode> treeNodeList = new ArrayList<>();
        List<Long> invoiceIds = new ArrayList<>();
        List<Long> baseEntryIds = new ArrayList<>();
        List<FilePrintServiceImpl.FileDto> fileDtoList = new ArrayList<>();
        
        for (TreeNode node : treeNodes) {
            String type = node.getType();
            FileViewTreeEnum enu = FileViewTreeEnum.getEnumByType(type);
            String primaKeyStr = node.getId();
            primaKeyStr = primaKeyStr.substring(primaKeyStr.indexOf("_") + 1);
            if (checkClickItem(primaKeyStr)) {
                Long primaKey = Long.valueOf(primaKeyStr);
                DynamicObject objects = null;
                FilePrintServiceImpl.FileDto fileDto = new FilePrintServiceImpl.FileDto();
                if (!node.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType())
                        && !node.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType())
                        && !node.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())) {
                    baseEntryIds.add(primaKey);
                    fileDto.setPk(primaKey);
                    fileDto.setFormId("eafc_base_bill");
                } else {
                    invoiceIds.add(primaKey);
                    fileDto.setPk(primaKey);
                    fileDto.setFormId("eafc_invoice");
                }
                fileDtoList.add(fileDto);
            }
        }
        
        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();
        long userId = rc.getCurrUserId();
        FilePrintServiceImpl ps = new FilePrintServiceImpl(orgId, userId);
        try {
            List<String> cachePdfList = ps.printFileToPdf(fileDtoList);
            if (cachePdfList == null) {
                throw new KDBizException("打印文件出错!");
            }
            for (String pdfUrl : cachePdfList) {
                this.getView().openUrl(pdfUrl);
            }
        } catch (IOException e) {
            throw new KDBizException("打印文件io流出错!");
        }
    }

    /**
     * 勾选状态下：找父节点下所有子节点 单选状态下：找父节点下所有子节点
     */
    private void batchPrintFiles() {
        TreeView treeView = this.getView().getControl("eafc_treeviewap");
        TreeView.TreeState treeState = treeView.getTreeState();
    
        // 获取选中的树节点
        List<Map<String, Object>> checkedNodes = treeState.getCheckedNodes();
        List<Map<String, Object>> selectedNodes = treeState.getSelectedNodes();
    
        // 这个链表可能和cacheid 只获取的focus 的一致
        String selectedNodeId = treeState.getSelectedNodeId();
        List<String> checkedNodeIds = treeState.getCheckedNodeIds();
    
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("eafc_voucher_view_root_node_key"), TreeNode.class);
    
        if (checkedNodeIds.isEmpty()) {
            String focusNodeId = treeState.getFocusNodeId();
            if (StringUtil.isNotBlank(focusNodeId)) {
                checkedNodeIds.add(focusNodeId);
            }
        }
        List<TreeNode> treeNodes = TreeNodeUtil.getTreeNodeListByIds(rootNode, checkedNodeIds, 8);
    
        List<TreeNode> treeNodeList = new ArrayList<>();
        List<Long> invoiceIds = new ArrayList<>();
        List<Long> baseEntryIds = new ArrayList<>();
        List<FilePrintServiceImpl.FileDto> fileDtoList = new ArrayList<>();
    
        for (TreeNode node : treeNodes) {
            String type = node.getType();
            FileViewTreeEnum enu = FileViewTreeEnum.getEnumByType(type);
            String primaKeyStr = node.getId();
            primaKeyStr = primaKeyStr.substring(primaKeyStr.indexOf("_") + 1);
            if (checkClickItem(primaKeyStr)) {
                Long primaKey = Long.valueOf(primaKeyStr);
                DynamicObject objects = null;
                FilePrintServiceImpl.FileDto fileDto = new FilePrintServiceImpl.FileDto();
                if (!node.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType())
                        && !node.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType())
                        && !node.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())) {
                    baseEntryIds.add(primaKey);
                    fileDto.setPk(primaKey);
                    fileDto.setFormId("eafc_base_bill");
                } else {
                    invoiceIds.add(primaKey);
                    fileDto.setPk(primaKey);
                    fileDto.setFormId("eafc_invoice");
                }
                fileDtoList.add(fileDto);
            }
        }
    
        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();
        long userId = rc.getCurrUserId();
        FilePrintServiceImpl ps = new FilePrintServiceImpl(orgId, userId);
        try {
            String printType = ConfigHelper.getValue("PrintType");
            if ("1".equals(printType)) {
                List<String> cachePdfList = ps.printFileToPdf(fileDtoList);
                if (cachePdfList == null) {
                    throw new KDBizException("打印文件出错!");
                }
                String jobID = StringUtil.substring(DateUtils.format(new Date(), "yyyyMMddHHmmssSSS"), 0, -1);
        
                List<String> newCachePdfList = new ArrayList<>(cachePdfList);
                PrintShieldService printShieldService = new PrintShieldService(jobID, newCachePdfList.stream().map(cachePdf -> cachePdf.replaceAll("tempfile/print.do", "tempfile/download.do")).collect(Collectors.toList()));
                printShieldService.print();
                this.getView().showMessage("正在打印中...");
            } else if ("2".equals(printType)) {
                JSONArray fileInfoArray = ps.printFileToPdfNotMerge(fileDtoList);
                if (fileInfoArray.isEmpty()) {
                    throw new KDBizException("打印文件出错!");
                }
                String jobID = StringUtil.substring(DateUtils.format(new Date(), "yyyyMMddHHmmssSSS"), 0, -1);
        
                FormShowParameter fsp = new FormShowParameter();
                fsp.setCustomParam("jobID", jobID);
                fsp.setCustomParam("fileInfoArray", fileInfoArray);
                fsp.setFormId("fpy_third_print_task_list");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setShowTitle(true);
                this.getView().showForm(fsp);
            } else {
                throw new KDBizException("不支持的打印方式:" + printType);
            }
    
    
        } catch (IOException e) {
            throw new KDBizException("打印文件io流出错:" + e.getMessage());
        }
    }
    
    @Override
    public void initialize() {
        super.initialize();
        CountDown countDown = this.getControl("eafc_countdownap");
        countDown.addCountDownListener(this);
        
        FilterContainer filterContainer = this.getControl("fpy_filtercontainerap");
        if(filterContainer != null) {
            filterContainer.setBillFormId("eafc_volumefile_filter");
            filterContainer.setNeedShareScheme(false);
            filterContainer.addFilterContainerInitListener(this);
        }
        
    }

    
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        String detailViewId = (String) showParameter.getCustomParam("eafcdetailviewId");
        if(StringUtil.isNotBlank(detailViewId)){
            RequestContext.get().getAccountId();
            String detailViewDtoStr =  CacheHelper.get(CacheDbEnum.EAFC, CacheTypeConstant.CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY+"_"+detailViewId);
            if(StringUtil.isBlank(detailViewDtoStr)){
                e.setCancelMessage("当前入参已过期");
                e.setCancel(true);
                return;
            }
            DetailViewDto detailViewDto = JSONObject.parseObject(detailViewDtoStr, DetailViewDto.class);
            List<String> billIds = detailViewDto.getBillIds();
            String businessType = detailViewDto.getBusinessType();
            showParameter.setCustomParam("voucherId",billIds);
            if("99".equals(businessType)){
                showParameter.setCustomParam("sourceType","3");
            }
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"eafc_hide_detail_btn", "eafc_flexpanelap12"});
        String businessNum = (String) this.getView().getFormShowParameter().getCustomParam("CUS_TYPE_BUSINESS_NUM");
        if(StringUtil.isNotBlank(businessNum)){
            BusinessTypeDto businessObjCacheByBusNum = BusinessTypeConfig.getBusinessObjCacheByBusNum(businessNum);
            this.getView().getPageCache().put("EAFC_CACHE_BUSINESS_DTO", JSONObject.toJSONString(businessObjCacheByBusNum));
        }
        String printType = ConfigHelper.getValue("PrintType");
        if (printType == null || "0".equals(printType)) {
            this.getView().setVisible(false, new String[]{"eafc_batch_print"});
        } else {
            this.getView().setVisible(true, new String[]{"eafc_batch_print"
            });
        }

        
    }
    
    //bindData 数据前
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        
        //显示树的层级结构
        this.showDetailTree();
    }
}
