package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;
import kd.eafc.fr.service.FormViewExportService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Voucher details form: tree and toolbar wiring, button clicks, operation dispatch,
 * and opening the preview of a selected tree node.
 */
public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener
        , AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);
    private final static String SELECT_ALL = "eafc_select_0";

    private final static String CACHE_ARC_COLLECT_DATA_JSON = "CACHE_ARC_COLLECT_DATA_JSON";
    private static final String CACHE_BUSINESS_DTO = "EAFC_CACHE_BUSINESS_DTO";
    private static final String KEY_TREECONTROL = "eafc_treeviewap";
    private static final String KEY_SHOW_DETAIL_BTN = "eafc_show_detail_btn";
    private static final String KEY_HIDE_DETAIL_BTN = "eafc_hide_detail_btn";
    private static final String KEY_SH_FILTER_BTN = "eafc_sh_filter_btn";
    private static final String EAFC_COUNTDOWNAP_AP = "eafc_countdownap";


    private static final String BUSICESSBILL = "业务单据";
    private static final String BILLINVOICE = "单据-发票";
    private static final String BILLAPPEND = "单据-附件";
    private static final String BILLIMAGE = "单据-影像";
    private static final String BILLBANK = "单据-回单";
    private static final String BANK = "凭证-回单";
    private static final String VOUCHERINVOICE = "凭证-发票";
    private static final String VOUCHERAPPEND = "凭证-附件";
    private static final String APPEND = "附件";
    private static final String VOUCHERIMAGE = "凭证-影像";

    private static final String ASSETSCARDOTHER = "固定资产卡片-附件";
    private static final String ASSETSCARDIMAGE = "固定资产卡片-影像";
    private static final String IMAGE_COVER = "0";
    private static final String IMAGE_INVOICE = "1";
    private static final String IMAGE_ATTACH = "2";
    // 工具条
    private static final String KEY_TOOLBARAP = "eafc_toolbarap";
    
    private static final String CACHE_TREEVIEW_MULTI = "CACHE_TREEVIEW_MULTI";
    private static final String IS_CACHE_SH_FILTER_AP_SHOW = "IS_CACHE_SH_FILTER_AP_SHOW";
    private static final String TREE_FOCUS_ID_CACHE = "TREE_FOCUS_ID_CACHE";
    private static final String ROOT_NODE_KEY = "eafc_voucher_view_root_node_key";
    //发票、附件
    private static final List<String> imageSysList = Arrays.asList(IMAGE_INVOICE,IMAGE_ATTACH);

    // 过滤面板的容器
    private static final String FILTERCONTAINERAP = "fpy_filtercontainerap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        Toolbar toolbar = this.getView().getControl(KEY_TOOLBARAP);
        // 注册控件监听事件
        Button showDetailBtn = this.getView().getControl(KEY_SHOW_DETAIL_BTN);
        Button hideDetailBtn = this.getView().getControl(KEY_HIDE_DETAIL_BTN);
        Button shFilterBtn = this.getView().getControl(KEY_SH_FILTER_BTN);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);
        toolbar.addItemClickListener(this);
        showDetailBtn.addClickListener(this);
        hideDetailBtn.addClickListener(this);
        shFilterBtn.addClickListener(this);

        //过滤面板容器
        FilterContainer filterContainerap = (FilterContainer) this.getControl(FILTERCONTAINERAP);
        if (filterContainerap != null) {
            filterContainerap.addAfterSearchClickListener(this);
        }

        EntryGrid entryGrid = this.getControl("eafc_eafc_entryentity");
        if(null != entryGrid) {
            entryGrid.addHyperClickListener(this);
        }


    }

    public List<String> getStaticSelectList(){
        return Arrays.asList(
                "eafc_select_1",
                "eafc_select_2",
                "eafc_select_3",
                "eafc_select_4",
                "eafc_select_5",
                "eafc_select_6",
                "eafc_select_7",
                "eafc_select_8");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        //判断当前是展开详情页的按钮，还是折叠详情页的按钮
        if (KEY_SHOW_DETAIL_BTN.equals(key) || KEY_HIDE_DETAIL_BTN.equals(key)) {
            SplitContainer splitConr = this.getView().getControl("eafc_splitcontainerap1");
            CountDown countDown = this.getControl(EAFC_COUNTDOWNAP_AP);
            if (KEY_SHOW_DETAIL_BTN.equals(key)) {
                splitConr.setCollapse("eafc_splitpanelap4", false);
                this.getView().setVisible(false, KEY_SHOW_DETAIL_BTN);
                this.getView().setVisible(true, KEY_HIDE_DETAIL_BTN);
            } else {
                splitConr.setCollapse("eafc_splitpanelap4", true);
                this.getView().setVisible(true, KEY_SHOW_DETAIL_BTN);
                this.getView().setVisible(false, KEY_HIDE_DETAIL_BTN);
            }
            countDown.setDuration(1);
        } else if (KEY_SH_FILTER_BTN.equals(key)){
            CountDown countDown = this.getControl(EAFC_COUNTDOWNAP_AP);
            String isShow = this.getView().getPageCache().get(IS_CACHE_SH_FILTER_AP_SHOW);

            String ret = null;
            //缓存为true表示面板已隐藏，此次显示；否则此次隐藏
            if (!StringUtil.isBlank(isShow) && !Boolean.FALSE.toString().equals(isShow)){
                ret = Boolean.FALSE.toString();
                this.getView().setVisible(true, "eafc_flexpanelap8");
            } else {
                ret = Boolean.TRUE.toString();
                this.getView().setVisible(false, "eafc_flexpanelap8");
            }

            this.getView().getPageCache().put(IS_CACHE_SH_FILTER_AP_SHOW, ret);
            countDown.setDuration(1);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        switch (opKey) {
            case "viewvoucherdetail":
                TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
                String focusNodeId = treeView.getTreeState().getFocusNodeId();
                TreeNode rootNode = SerializationUtils.fromJsonString(
                        this.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
                TreeNode treeNode = rootNode.getTreeNode(focusNodeId, 5);
                if (treeNode == null) {
                    this.getView().showTipNotification("暂时仅支持在单选模式下选中具体的凭证封面查看明细");
                    return;
                }
                String type = treeNode.getType();
                VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(treeNode.getData());
                String formId = "";
                if(FileViewTreeEnum.VOUCHER_COVER.getType().equals(type)){
                    formId = "eafc_voucher_items_view";
                }else if(FileViewTreeEnum.LEDGE.getType().equals(type)){
                    formId = "eafc_ledger_items";//台账详情页
                }else{
                    this.getView().showErrorNotification("未选择数据查看，请联系管理员");
                    return;
                }
                if(data == null){
                    this.getView().showErrorNotification("请在左侧树中选择具体凭证封面，再查看明细");
                    return;
                }
                ListShowParameter bsp = new ListShowParameter();
                bsp.setFormId("bos_list");
                bsp.setBillFormId(formId);
                bsp.getOpenStyle().setShowType(ShowType.Modal);//打开方式
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("id", QCP.equals, Long.valueOf(String.valueOf(data.getPkId()))));
                bsp.setListFilterParameter(new ListFilterParameter(filters,"id"));
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("800");
                styleCss.setWidth("1200");
                bsp.getOpenStyle().setInlineStyleCss(styleCss);
                this.getView().showForm(bsp);
                break;
            case "viewupper":
                Object eafcUpperFid = this.getModel().getValue("eafc_upper_fid");
                viewRelation(eafcUpperFid);
                break;
            case "viewdown":
                Object eafcDownFid = this.getModel().getValue("eafc_down_fid");
                viewRelation(eafcDownFid);
                break;
            case "exportfilezip":
                String voucherId = this.getModel().getValue("eafc_vouhcerid").toString();
                System.out.println(voucherId);
                if (!"0".equals(voucherId)) {
                    FormShowParameter rsp2 = new FormShowParameter();
                    rsp2.setFormId("eafc_view_export");
                    rsp2.getOpenStyle().setShowType(ShowType.Modal);
                    rsp2.setCloseCallBack(new CloseCallBack(this, "showExportMessage"));
                    this.getView().showForm(rsp2);
                    return;
                }
                //批量导出勾选的节点
                //树形控件
                TreeView treeView1 = this.getView().getControl("eafc_treeviewap");
                TreeView.TreeState treeState = treeView1.getTreeState();
                List<String> checkedNodeIds = treeState.getCheckedNodeIds();
                TreeNode rootNode1 = SerializationUtils.fromJsonString(
                        this.getView().getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
                List<TreeNode> checkNodes = TreeNodeUtil.getTreeNodeListWithParentIds(rootNode1, checkedNodeIds, 5);
                if (CollectionUtils.isEmpty(checkNodes)) {
                    this.getView().showMessage("没有选择要导出的数据，请先勾选要导出的文件!");
                    return;
                }
                logger.info("开始批量导出");
                //node转换为结构json
                JSONArray checkedNodes = new JSONArray();
                for (TreeNode tmpNode : checkNodes) {
                    JSONObject jsonObject = new JSONObject();
                    checkedNodes.add(jsonObject);
                    jsonObject.put("id", tmpNode.getId());
                    jsonObject.put("parentid", tmpNode.getParentid());
                    jsonObject.put("isParent", !StringUtil.isBlank(tmpNode.getParentid()));
                    jsonObject.put("text", tmpNode.getText());
                }
                new FormViewExportService().createExportFileTask(rootNode1, checkedNodes, 2);
                this.getView().showSuccessNotification("下载任务创建成功，用户可进入档案管理-下载管理下可查看");
                break;
            default:
                break;

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("showExportMessage".equalsIgnoreCase(e.getActionId())) {
            if ("success".equals(e.getReturnData())) {
                this.getView().showSuccessNotification("下载任务创建成功，用户可进入档案管理-下载管理下可查看");
            }
        }
    }

    private void viewRelation(Object fid) {
        FormShowParameter rsp2 = new FormShowParameter();
        rsp2.setFormId("eafc_voucher_details");
        rsp2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rsp2.setCustomParam("voucherId", Arrays.asList(fid));
        this.getView().showForm(rsp2);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        this.handleTreeNode(nodeId);
    }

    public void handleTreeNode(Object nodeId) {
        // 获取主键ID
        String primaKeyStr = String.valueOf(nodeId);
        primaKeyStr = primaKeyStr.substring(primaKeyStr.indexOf("_") + 1);
        if (StringUtils.isBlank(primaKeyStr)) {
            this.getView().showErrorNotification("没有找到对应预览的文件！");
            return;
        }
        if (nodeId == null) {
            return;
        }

        TreeNode rootNode = SerializationUtils.fromJsonString(
                this.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
        TreeNode treeNode = rootNode.getTreeNode(nodeId.toString(), 5);

        if(treeNode == null){
            this.getView().showTipNotification("节点为空,节点名:"+nodeId);
            return;
        }

        String type = treeNode.getType();
        FileViewTreeEnum.getEnumByType(type);

        if (!this.checkClickItem(primaKeyStr)) {
            return;
        }

        //缓存当前焦点节点
        this.getView().getPageCache().put(TREE_FOCUS_ID_CACHE, String.valueOf(nodeId));

        //树型数据
        VoucherTreeNodeDto nodeDto = VoucherTreeNodeDto.parse(treeNode.getData());
        Long businessId = Long.valueOf(String.valueOf(nodeDto.getPkId()));
        Long primaKey = Long.valueOf(primaKeyStr);
        String fileUrl = "";
        String rotationAngle = "";

        if (treeNode.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType())
                || treeNode.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType())
                || treeNode.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())){
            DynamicObject fileObject = BusinessDataServiceHelper.loadSingle(primaKey, "eafc_invoice");
            fileUrl = (String) StringUtil.defaultIfEmpty(fileObject.getString("download_url"), fileObject.getString("snapshot_url"));
            rotationAngle = fileObject.getString("eafc_rotation_angle");
        }else{
            QFilter qFilter = new QFilter("eafc_entryfile.id", "=", primaKey);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "id,eafc_entryfile.eafc_fileurl, eafc_entryfile.fpy_rotation_angle", qFilter.toArray());
            if (null == dynamicObject) {
                this.getView().showErrorNotification("预览文件在base表中不存在！");
                return;
            }
            DynamicObjectCollection eafcEntryfile = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
            if (CollectionUtils.isEmpty(eafcEntryfile)) {
                fileUrl = "";
            } else {
                DynamicObject fileObject = eafcEntryfile.stream().filter(file -> primaKey.equals(file.getLong("id"))).collect(Collectors.toList()).get(0);
                fileUrl = fileObject.getString("eafc_fileurl");
                rotationAngle = fileObject.getString("fpy_rotation_angle");
            }
        }

        if (StringUtils.isEmpty(fileUrl)) {
            this.getView().showErrorNotification("预览文件不存在！");
            return;
        }
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);

        this.showImage(realPath, StringUtils.substringAfterLast(realPath, "."), rotationAngle);

        //查询业务单据
        this.showDefaultBusiness(businessId, treeNode);
    }
}
