/*
 * Shows archived vouchers, bills, invoices or bank receipts passed in the voucherId parameter as a
 * file tree, previews the chosen file in a custom control and fills side panels with the owning
 * record's fields, relations and behaviour log. beforeBindData builds the tree through getTreeRoot
 * and the get* helpers and serializes its root into the page cache; clicks, printing, export,
 * image navigation and detail lookups all read that cached root instead of fields. Node ids carry
 * a random prefix and, after the first underscore, the file or record id. Searches turn selections
 * into a FilterDto of exclusions and rebuild the tree from cached collection data.
 */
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
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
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
import java.util.Comparator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.helper.BusRelationHelper;
import java.util.Set;
import java.util.UUID;
import kd.eafc.common.constant.base.EafcBaseBillConstant.EntityStatus;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcCustomBusDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.list.ControlContext;
import java.util.HashMap;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.TimeLineStyle;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineContentOption;
import kd.bos.form.control.TimelineLabelOption;
import kd.bos.form.control.TimelineOption;
import kd.bos.form.control.TimelineText;
import kd.bos.form.field.DateEdit;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.util.BigDecimalUtil;
import com.alibaba.fastjson.JSON;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.watermark.WaterMark;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.service.impl.WaterCallRecordServiceImpl;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import java.util.LinkedHashSet;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.eafc.common.constant.syset.FpyScanLabelConfConstant;
import kd.eafc.common.util.EafcUtil;

/**
 * 凭证详情界面
 */
public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener
        , AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);
    /**
     * Key of the select-all checkbox; beforePropertyChanged copies its value to the keys from
     * getStaticSelectList and also recomputes it from them.
     */
    private final static String SELECT_ALL = "eafc_select_0";

    /**
     * Page-cache key for the Base64 snapshot of the loaded ArcCollectionDataDto, written by
     * putCacheArcCollectionDataDto so that updateRoot can rebuild the tree without querying the
     * archive again.
     */
    private final static String CACHE_ARC_COLLECT_DATA_JSON = "CACHE_ARC_COLLECT_DATA_JSON";
    /**
     * Page-cache key for the JSON of the BusinessTypeDto resolved in afterCreateNewData from the
     * CUS_TYPE_BUSINESS_NUM parameter; getBusinessTypeDto reads it back.
     */
    private static final String CACHE_BUSINESS_DTO = "EAFC_CACHE_BUSINESS_DTO";
    private static final String KEY_TREECONTROL = "eafc_treeviewap";
    private static final String KEY_SHOW_DETAIL_BTN = "eafc_show_detail_btn";
    private static final String KEY_HIDE_DETAIL_BTN = "eafc_hide_detail_btn";
    private static final String KEY_SH_FILTER_BTN = "eafc_sh_filter_btn";
    /**
     * Countdown control used as a deferred trigger: setting its duration to 1 makes onCountDownEnd
     * replay a click on the focused tree node.
     */
    private static final String EAFC_COUNTDOWNAP_AP = "eafc_countdownap";


    /**
     * Captions of category nodes. The same strings serve as labels in FilterDto.fileTypeList
     * checked by isNotMakeFileShow, as parent captions compared by getImageFileTreeNode and
     * getImageInvoiceTreeNode, and as the text before the count in captions such as "单据-附件 (2)";
     * changing one text changes all three uses.
     */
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

    /**
     * Captions of the attachment and image groups under a fixed-asset card node; the image caption
     * matches neither BILLIMAGE nor VOUCHERIMAGE, so its files get the OTHER node type.
     */
    private static final String ASSETSCARDOTHER = "固定资产卡片-附件";
    private static final String ASSETSCARDIMAGE = "固定资产卡片-影像";
    /**
     * Values of eafc_file_source; IMAGE_INVOICE and IMAGE_ATTACH make up imageSysList.
     */
    private static final String IMAGE_COVER = "0";
    private static final String IMAGE_INVOICE = "1";
    private static final String IMAGE_ATTACH = "2";
    // 工具条
    private static final String KEY_TOOLBARAP = "eafc_toolbarap";
    
    /**
     * Holds "true" or "false" for the tree's multi-select mode as last set by the eafc_bar_switch
     * toolbar item.
     */
    private static final String CACHE_TREEVIEW_MULTI = "CACHE_TREEVIEW_MULTI";
    /**
     * Holds "true" while the filter panel eafc_flexpanelap8 is hidden and "false" while it is
     * shown; click treats a missing value like "false".
     */
    private static final String IS_CACHE_SH_FILTER_AP_SHOW = "IS_CACHE_SH_FILTER_AP_SHOW";
    /**
     * Id of the last file node opened by handleTreeNode or focused by updateRoot; onCountDownEnd
     * and the imageIndex custom event start from it.
     */
    private static final String TREE_FOCUS_ID_CACHE = "TREE_FOCUS_ID_CACHE";
    /**
     * Page-cache key for the whole tree serialized with SerializationUtils; written at the end of
     * showDetailTree and updateRoot and read by every handler that needs node types or node data.
     */
    private static final String ROOT_NODE_KEY = "eafc_voucher_view_root_node_key";
    // 来源为影像系统的文件来源值
    //发票、附件
    private static final List<String> imageSysList = Arrays.asList(IMAGE_INVOICE,IMAGE_ATTACH);

    // 过滤面板的容器
    private static final String FILTERCONTAINERAP = "fpy_filtercontainerap";

    /**
     * Binds this plugin as listener for tree clicks and checks, toolbar items, the three layout
     * buttons, the filter container's search and hyperlinks in the card entry; the last two are
     * bound only when getControl finds them.
     */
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
        FilterContainer filterContainerap = this.getControl(FILTERCONTAINERAP);
        if (filterContainerap != null) {
            filterContainerap.addAfterSearchClickListener(this);
        }

        // The card entry whose tax file link fields are handled by hyperLinkClick and whose rows
        // are refilled by showInvoiceInfo and showBankReceiptInfo.
        EntryGrid entryGrid = this.getControl("eafc_eafc_entryentity");
        if(null != entryGrid) {
            entryGrid.addHyperClickListener(this);
        }


    }

    /**
     * Returns the eight category checkbox keys other than select-all, in fixed order;
     * beforePropertyChanged uses the list both to spread a select-all change and to test whether
     * every box is ticked.
     */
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

    /**
     * Handles the layout buttons. Show and hide detail swap their own visibility so only one is
     * visible; the filter button toggles the filter panel using the cached state.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        //判断当前是展开详情页的按钮，还是折叠详情页的按钮
        if (KEY_SHOW_DETAIL_BTN.equals(key) || KEY_HIDE_DETAIL_BTN.equals(key)) {
            // Both detail paths expand or collapse eafc_splitpanelap4 and then start the one-tick
            // countdown, which reloads the focused node's preview and panels after the split
            // layout has changed.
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
            // The cached flag records the panel's current state. Trace: first click, cache empty,
            // so the panel is hidden and "true" stored; second click, "true" is neither blank nor
            // "false", so the panel is shown and "false" stored.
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

    /**
     * Handles form operations. allowAssociativeQuery blocks the three lookup operations only when
     * it is exactly Boolean.FALSE; a missing parameter leaves them allowed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        if (Boolean.FALSE.equals(this.getView().getFormShowParameter().getCustomParam("allowAssociativeQuery"))
                && ("viewvoucherdetail".equals(opKey) || "viewupper".equals(opKey) || "viewdown".equals(opKey))) {
            this.getView().showTipNotification("无联查权限");
            return;
        }
        switch (opKey) {
            case "viewvoucherdetail":
                // viewvoucherdetail works from the focused node of the cached tree, searched five
                // levels deep. Only VOUCHER_COVER and LEDGE nodes pick a target form; other types
                // get an error, and a node whose data cannot be parsed is refused.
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
                // Opens the target list modally at 1200 by 800, filtered to the one record whose
                // id is the node data's pkId.
                ListShowParameter bsp = new ListShowParameter();
                bsp.setFormId("bos_list");
                bsp.setBillFormId(formId);
                bsp.getOpenStyle().setShowType(ShowType.Modal);//打开方式
                List<QFilter> filters = new ArrayList<>();
                // pkId goes through String.valueOf and then Long.valueOf, so it must be numeric
                // text.
                filters.add(new QFilter("id", QCP.equals, Long.valueOf(String.valueOf(data.getPkId()))));
                bsp.setListFilterParameter(new ListFilterParameter(filters,"id"));
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("800");
                styleCss.setWidth("1200");
                bsp.getOpenStyle().setInlineStyleCss(styleCss);
                this.getView().showForm(bsp);
                break;
            case "viewupper":
                // eafc_upper_fid and eafc_down_fid are filled by showRelation when a voucher or
                // bill cover with relations is displayed.
                Object eafcUpperFid = this.getModel().getValue("eafc_upper_fid");
                viewRelation(eafcUpperFid);
                break;
            case "viewdown":
                Object eafcDownFid = this.getModel().getValue("eafc_down_fid");
                viewRelation(eafcDownFid);
                break;
            case "exportfilezip":
                // eafc_vouhcerid is set by showDefaultBusiness when a voucher cover is shown; any
                // value other than "0" opens the single-voucher export dialog, whose close is
                // handled in closedCallBack under the action id "showExportMessage".
                String voucherId = this.getModel().getValue("eafc_vouhcerid").toString();
                System.out.println(voucherId);
                if (!"0".equals(voucherId)) {
                    FormShowParameter formShowParam = new FormShowParameter();
                    formShowParam.setFormId("eafc_view_export");
                    formShowParam.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParam.setCloseCallBack(new CloseCallBack(this, "showExportMessage"));
                    this.getView().showForm(formShowParam);
                    return;
                }
                //批量导出勾选的节点
                //树形控件
                TreeView treeView1 = this.getView().getControl(KEY_TREECONTROL);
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
                // Hands the whole cached tree plus the selected subset to the export service,
                // which creates a download task; the notice tells the user where it appears.
                new FormViewExportService().createExportFileTask(rootNode1, checkedNodes, 2);
                this.getView().showSuccessNotification("下载任务创建成功，用户可进入档案管理-下载管理下可查看");
                break;
            default:
                break;

        }
    }

    /**
     * A return value of "success" from the export dialog shows the same notice as the batch export
     * path; any other value shows nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("showExportMessage".equalsIgnoreCase(e.getActionId())) {
            if ("success".equals(e.getReturnData())) {
                this.getView().showSuccessNotification("下载任务创建成功，用户可进入档案管理-下载管理下可查看");
            }
        }
    }

    /**
     * Opens eafc_voucher_details in a new main tab with the related id wrapped in a one-element
     * voucherId list, the shape showDetailTree reads.
     */
    private void viewRelation(Object fid) {
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("eafc_voucher_details");
        formShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParam.setCustomParam("voucherId", Arrays.asList(fid));
        this.getView().showForm(formShowParam);
    }

    /**
     * Delegates to handleTreeNode, which the imageIndex navigation also calls; onCountDownEnd
     * reaches this handler through treeView.treeNodeClick.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        this.handleTreeNode(nodeId);
    }

    /**
     * Loads and previews the file behind a node, then refreshes the side panels from the node's
     * record. Node ids come from createNodeId, so the text after the first underscore is the file
     * id: "9f…c4_1587" gives "1587". Ids without an underscore, such as "1587bank" from
     * getVoucherTree, stay whole because indexOf returns -1 and substring starts at 0.
     */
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

        // Resolves the node in the cached tree, searching at most five levels deep.
        TreeNode rootNode = SerializationUtils.fromJsonString(
                this.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
        TreeNode treeNode = rootNode.getTreeNode(nodeId.toString(), 5);

        if(treeNode == null){
            this.getView().showTipNotification("节点为空,节点名:"+nodeId);
            return;
        }

        String type = treeNode.getType();
        FileViewTreeEnum.getEnumByType(type);

        // Category, root and custom-business group nodes stop here, before the focus cache is
        // written, so TREE_FOCUS_ID_CACHE keeps pointing at the last file opened.
        if (!this.checkClickItem(primaKeyStr)) {
            return;
        }

        //缓存当前焦点节点
        this.getView().getPageCache().put(TREE_FOCUS_ID_CACHE, String.valueOf(nodeId));

        //树型数据
        VoucherTreeNodeDto nodeDto = VoucherTreeNodeDto.parse(treeNode.getData());
        // businessId is the record id stored in the node data, while primaKey is the file id taken
        // from the node id; the file lookup uses primaKey and the side panels use businessId. Both
        // must be numeric text for Long.valueOf.
        Long businessId = Long.valueOf(String.valueOf(nodeDto.getPkId()));
        Long primaKey = Long.valueOf(primaKeyStr);
        String fileUrl = "";
        String rotationAngle = "";

        // Invoice node ids carry the eafc_invoice record id, so the invoice is loaded directly;
        // its download_url is used, or snapshot_url when that is empty, with eafc_rotation_angle.
        if (treeNode.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType())
                || treeNode.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType())
                || treeNode.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())){
            DynamicObject fileObject = BusinessDataServiceHelper.loadSingle(primaKey, "eafc_invoice");
            fileUrl = StringUtil.defaultIfEmpty(fileObject.getString("download_url"), fileObject.getString("snapshot_url"));
            rotationAngle = fileObject.getString("eafc_rotation_angle");
        }else{
            // Every other file is an entry row of eafc_base_bill: the owning record is found by
            // entry id and the matching row supplies the stored URL and fpy_rotation_angle.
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
                // Picks the entry row whose id equals primaKey out of the owner's collection; the
                // query above already required such a row to exist.
                DynamicObject fileObject = eafcEntryfile.stream().filter(file -> primaKey.equals(file.getLong("id"))).collect(Collectors.toList()).get(0);
                fileUrl = fileObject.getString("eafc_fileurl");
                rotationAngle = fileObject.getString("fpy_rotation_angle");
            }
        }

        if (StringUtils.isEmpty(fileUrl)) {
            this.getView().showErrorNotification("预览文件不存在！");
            return;
        }
        // The stored URL is resolved to a real path by the attachment file service; the extension
        // after its last dot decides in showImage whether it is drawn as an image.
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);

        this.showImage(realPath, StringUtils.substringAfterLast(realPath, "."), rotationAngle);

        //查询业务单据
        this.showDefaultBusiness(businessId, treeNode);
    }

    // 左侧树checkNode 触发方法
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        List<TreeNode> parentNodes = new ArrayList<>();
        for (Map<String, Object> node : checkedNodes) {
            String pid = String.valueOf(node.get("parentid"));
            while (StringUtils.isNotBlank(pid)) {
                TreeNode treeNode = rootNode.getTreeNode(pid, 5);
                parentNodes.add(treeNode);//父节点
                pid = treeNode.getParentid();
            }
        }
    }
    
    /**
     * 校验点击节点具体的ID
     */
    private boolean checkClickItem(String nodeId) {
        // Separates file nodes from group nodes by the suffix of the id text after the underscore.
        // The suffixes are those of the group ids built elsewhere, such as "…Append", "…Invoice",
        // "…Image", "…bank", "…Bank", "…root" and the custom-business marker. Example:
        // "77billInvoice" ends with "Invoice" and gives false, "1587" gives true; null gives
        // false.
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
    
    /**
     * Toolbar dispatch: eafc_bar_print prints through printFiles, eafc_batch_print through the
     * configured print channel, and eafc_bar_switch flips single and multi selection.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        
        if ("eafc_bar_export".equals(key)) {
        } else if ("eafc_bar_print".equals(key)) {
            // 打印实现
            this.printFiles();
            
        } else if ("eafc_bar_switch".equals(key)) {
            // The cached flag, not the control, is read as the current mode; an absent flag counts
            // as single-select, so the first switch turns multi-select on.
            String cacheMulti = this.getView().getPageCache().get(CACHE_TREEVIEW_MULTI);
            TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
            if (Boolean.TRUE.toString().equals(cacheMulti)) {
                treeView.setMulti(false);
                this.getView().getPageCache()
                        .put(CACHE_TREEVIEW_MULTI, Boolean.FALSE.toString());
            } else {
                treeView.setMulti(true);
                this.getView().getPageCache()
                        .put(CACHE_TREEVIEW_MULTI, Boolean.TRUE.toString());
            }
            
        }else if("eafc_batch_print".equals(key)){
            this.batchPrintFiles();
        }
    }
    
    /**
     * 勾选状态下：找父节点下所有子节点 单选状态下：找父节点下所有子节点
     */
    private void printFiles() {
        // Collects the files to print from the checked nodes, or from the focused node when
        // nothing is checked, looking them up to depth 8 in the cached tree.
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        TreeView.TreeState treeState = treeView.getTreeState();
        
        // 获取选中的树节点
        List<Map<String, Object>> checkedNodes = treeState.getCheckedNodes();
        List<Map<String, Object>> selectedNodes = treeState.getSelectedNodes();
        
        // 这个链表可能和cacheid 只获取的focus 的一致
        String selectedNodeId = treeState.getSelectedNodeId();
        List<String> checkedNodeIds = treeState.getCheckedNodeIds();
        
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
        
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
        
        // Group nodes are dropped by checkClickItem. Invoice node types are printed from
        // eafc_invoice by record id; every other node from eafc_base_bill with the entry file id
        // as pk.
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
        
        // The print service is bound to the current organisation and user from the request
        // context; each merged PDF URL it returns is opened, and a null result or an IOException
        // becomes a KDBizException.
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
        // Builds the same FileDto list as printFiles, then routes it by the PrintType
        // configuration value.
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        TreeView.TreeState treeState = treeView.getTreeState();
    
        // 获取选中的树节点
        List<Map<String, Object>> checkedNodes = treeState.getCheckedNodes();
        List<Map<String, Object>> selectedNodes = treeState.getSelectedNodes();
    
        // 这个链表可能和cacheid 只获取的focus 的一致
        String selectedNodeId = treeState.getSelectedNodeId();
        List<String> checkedNodeIds = treeState.getCheckedNodeIds();
    
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
    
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
            // "1" merges the files into cached PDFs and sends them to PrintShieldService; "2"
            // renders them unmerged and opens fpy_third_print_task_list with the file array; any
            // other value, null included, throws. afterCreateNewData hides the button when the
            // value is null or "0".
            String printType = ConfigHelper.getValue("PrintType");
            if ("1".equals(printType)) {
                List<String> cachePdfList = ps.printFileToPdf(fileDtoList);
                if (cachePdfList == null) {
                    throw new KDBizException("打印文件出错!");
                }
                // The job id is built from the current time formatted to milliseconds as
                // yyyyMMddHHmmssSSS and then cut by StringUtil.substring.
                String jobID = StringUtil.substring(DateUtils.format(new Date(), "yyyyMMddHHmmssSSS"), 0, -1);
        
                List<String> newCachePdfList = new ArrayList<>(cachePdfList);
                // The print service receives download links: every "tempfile/print.do" in the
                // cached URLs is rewritten to "tempfile/download.do".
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
    
    /**
     * Hooks the countdown and points the filter container at the eafc_volumefile_filter form,
     * without shared schemes, so filterContainerInit can build columns from that form's combo
     * metadata.
     */
    @Override
    public void initialize() {
        super.initialize();
        CountDown countDown = this.getControl(EAFC_COUNTDOWNAP_AP);
        countDown.addCountDownListener(this);
        
        FilterContainer filterContainer = this.getControl(FILTERCONTAINERAP);
        if(filterContainer != null) {
            filterContainer.setBillFormId("eafc_volumefile_filter");
            filterContainer.setNeedShareScheme(false);
            filterContainer.addFilterContainerInitListener(this);
        }
        
    }

    
    
    /**
     * Turns an eafcdetailviewId handle into form parameters before the form opens. The
     * DetailViewDto JSON is read from the EAFC cache under CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY, "_"
     * and the id; a missing entry cancels opening with an expiry message.
     */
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
            // Copies the bill ids into voucherId, the list showDetailTree reads, and the three
            // permission flags read by showDetailTree and afterDoOperation. Business type "99"
            // maps to sourceType "3", which showDetailTree treats as invoice data with business
            // type "FP".
            showParameter.setCustomParam("voucherId",billIds);
            showParameter.setCustomParam("allowExport", detailViewDto.getAllowExport());
            showParameter.setCustomParam("allowPrint", detailViewDto.getAllowPrint());
            showParameter.setCustomParam("allowAssociativeQuery", detailViewDto.getAllowAssociativeQuery());
            if("99".equals(businessType)){
                showParameter.setCustomParam("sourceType","3");
            }
        }
    }
    /**
     * Starts with the hide-detail button and eafc_flexpanelap12 hidden. When CUS_TYPE_BUSINESS_NUM
     * is passed, its business type DTO is cached as JSON for getBusinessTypeDto. eafc_batch_print
     * is shown only when PrintType is set and not "0".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{KEY_HIDE_DETAIL_BTN, "eafc_flexpanelap12"});
        String businessNum = (String) this.getView().getFormShowParameter().getCustomParam("CUS_TYPE_BUSINESS_NUM");
        if(StringUtil.isNotBlank(businessNum)){
            BusinessTypeDto businessObjCacheByBusNum = BusinessTypeConfig.getBusinessObjCacheByBusNum(businessNum);
            this.getView().getPageCache().put(CACHE_BUSINESS_DTO, JSONObject.toJSONString(businessObjCacheByBusNum));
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
        // showDetailTree also fills model fields through showDefaultBusiness and writes
        // ROOT_NODE_KEY, which every later tree event reads.
        super.beforeBindData(e);
        
        //显示树的层级结构
        this.showDetailTree();
    }

    /**
     * Builds the initial tree, preview and panels from the form parameters, closing the view when
     * the requested data is missing.
     */
    private void showDetailTree() {
        // voucherId is a list of ids of any type; distinct runs before Long.valueOf(toString()),
        // so ["12", "12", "15"] becomes [12, 15], while "12" and 12L would both survive as
        // separate entries.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Object> customParams = (List<Object>) formShowParameter.getCustomParam("voucherId");
        // HAS_BATCH_VIEW_DOWNLOAD equal to "false" hides both export and print; allowExport and
        // allowPrint hide their buttons only when they are Boolean.FALSE.
        String isBatchViewDownload = (String) formShowParameter.getCustomParam("HAS_BATCH_VIEW_DOWNLOAD");
        if (Boolean.FALSE.toString().equals(isBatchViewDownload)) {
            this.getView().setVisible(false, "eafc_bar_export","eafc_bar_print");
        }
        if (Boolean.FALSE.equals(formShowParameter.getCustomParam("allowExport"))) {
            this.getView().setVisible(false, "eafc_bar_export");
        }
        if (Boolean.FALSE.equals(formShowParameter.getCustomParam("allowPrint"))) {
            this.getView().setVisible(false, "eafc_bar_print", "eafc_batch_print");
        }
        List<Long> billIdList = customParams.stream().distinct().map(obj -> Long.valueOf(obj.toString())).collect(Collectors.toList());
        Object sourceType = formShowParameter.getCustomParam("sourceType");
        List<DynamicObject> billsupply = null;
        String businessType = "";
        // The business type decides what must exist: sourceType "3" gives "FP"; otherwise the
        // first id's eafc_business.number from eafc_base_bill is used, with a blank number read as
        // "PZ". A missing first record shows a message and closes the view.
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
            // "DY" requires at least one bill from BusRelationHelper; every other type requires at
            // least one voucher. Otherwise the view shows a message and closes.
            if (arcDataDto.getBillDtoList().isEmpty()) {
                // 所选数据不存在
                String message = "所选数据不存在";
                this.getView().showMessage(message);
                this.getView().close();
                return;
            }
        } else {
            if (arcDataDto.getVoucherDtoList().isEmpty()) {
                // 所选数据不存在
                String message = "所选数据不存在";
                this.getView().showMessage(message);
                this.getView().close();
                return;
            }
        }
        // The snapshot is cached right after loadData and before getTreeRoot runs, so it holds the
        // data without any invoice removals made later by filterDtoList.
        arcDataDto.loadData();
        putCacheArcCollectionDataDto(arcDataDto);
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        List<ArcVoucherDto> voucherDtoList = arcDataDto.getVoucherDtoList();
        List<ArcBillDto> billDtoList = arcDataDto.getBillDtoList();
        // The first voucher, or the first bill when there are no vouchers, supplies the business
        // number that picks the cover type firstCoveEnum for every item in the tree.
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
        // A new FilterDto excludes nothing, so the initial tree shows every category.
        FilterDto filterDto = new FilterDto();
        TreeNode rootNode = getTreeRoot(filterDto, showNodeIds, baseDtoList, firstCoveEnum, businessTypeDto);
        // getTreeRoot returns null, after closing the view, when an item has no files.
        if (rootNode == null) {
            return;
        }
        List<TreeNode> children = rootNode.getChildren();
        // The root is expanded, expandAllNode opens every level and then collapses all covers
        // after the first, and focus moves to the first cover.
        if (!children.isEmpty()) {
            treeView.addNode(rootNode);
            treeView.expand(rootNode.getId());
            TreeNode treeNode = rootNode.getChildren().get(0);
            expandAllNode(rootNode, treeView);
            treeView.focusNode(treeNode);
        }
        // Starts in single-select mode; CACHE_TREEVIEW_MULTI is not written here, so the toolbar
        // switch reads its absence as single-select.
        treeView.setMulti(false);
        treeView.setRootVisible(true);
        treeView.setDraggable(true);
        treeView.setDroppable(true);
        // The first record's first file is previewed and its fields shown without a click; the
        // root is cached last, after every node has its type and data.
        this.showDefaultFile(firstQueryObj);
        TreeNode firstChild = rootNode.getChildren().get(0);
        //业务基本信息
        this.showDefaultBusiness(firstQueryObj.getPkValue(), firstChild);
        getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * Builds the whole tree for the given items, shaping every cover by firstCoveEnum and applying
     * the FilterDto exclusions during construction and text and status filters at the end.
     */
    private TreeNode getTreeRoot(FilterDto filterDto, List<String> showNodeIds, List<ArcBaseDto> baseDtoList, FileViewTreeEnum firstCoveEnum, BusinessTypeDto businessTypeDto) {
        // The root id is createNodeId("root"), which checkClickItem rejects by suffix; its caption
        // appends the item count, so three items give "<business name> (3)".
        String rootId = createNodeId("root");
        showNodeIds.add(rootId);
        String rootName = businessTypeDto.getName();
        TreeNode root = new TreeNode("", rootId, rootName + String.format(" (%s)", baseDtoList.size()));

        for (int i = 0; i < baseDtoList.size(); i++) {
            ArcBaseDto arcBaseDto = baseDtoList.get(i);
            // Removes the item's invoices whose type the search excluded before any nodes are
            // built; this edits the DTO's sets in place.
            filterDto.filterDtoList(arcBaseDto);
            DynamicObject queryObj = arcBaseDto.getQueryObj();
            TreeNode cover = null;
            DynamicObjectCollection entryFileDyObjs = null;
            // Items of any form other than eafc_invoice must have entry files; the first one
            // without any closes the view and ends construction with null.
            if (!StringUtils.equals("eafc_invoice", businessTypeDto.getFormId())) {

                entryFileDyObjs = queryObj.getDynamicObjectCollection("eafc_entryfile");
                if (CollectionUtils.isEmpty(entryFileDyObjs)) {
                    String message = "所选条目" + queryObj.getString("eafc_file_sign") + queryObj.getString("eafc_file_code") + "没有文件";
                    this.getView().showMessage(message);
                    this.getView().close();
                    return null;
                }
            }
            if (null != entryFileDyObjs) {
                // Sorting by eafc_filetype ascending puts the lowest type first, so index 0 is the
                // file whose id and sign give the cover node. Example: types [2, 1, 2] become [1,
                // 2, 2].
                entryFileDyObjs.sort(Comparator.comparing(entryFile -> entryFile.getInt("eafc_filetype")));
                // VOUCHER_COVER: the cover is keyed by the first file id and marked 【关联】 when the
                // DTO reports a relation; its children come from getVoucherTree.
                if (FileViewTreeEnum.VOUCHER_COVER == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String text = entryFileDyObjs.get(0).getString("eafc_sign");
                    if (arcBaseDto.isRelation()) {
                        text = text + " 【关联】";
                    }
                    String nodeId = createNodeId(filePkId);
                    cover = new TreeNode(root.getId(), nodeId, text);
                    getVoucherTree(filterDto, (ArcVoucherDto) arcBaseDto, cover, filePkId, showNodeIds);
                    // fileTypeList holds excluded labels. With no exclusions, or with "凭证-封面" not
                    // excluded, the cover is kept; with it excluded, the cover stays only when
                    // some child category survived.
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
                    cover = root.getChildren().get(root.getChildren().size() - 1);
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
            // With ROOT_INVOICE, each item becomes one root child through getInvoiceTree
            // regardless of entry files, and that child is the cover.
            if (FileViewTreeEnum.ROOT_INVOICE == firstCoveEnum) {
                DynamicObject voucherInvoiceFileListObj = queryObj;
                getInvoiceTree(voucherInvoiceFileListObj, root, showNodeIds);
                cover = root.getChildren().get(root.getChildren().size() - 1);
            }
            // Each cover is retyped to firstCoveEnum and given data pointing at the record id,
            // with VAR_2 for eafc_entity_status 2 and VAR_1 for anything else; handleTreeNode and
            // showDefaultBusiness read this data.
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
        // The filter panel and its toggle button stay visible only for voucher trees.
        if (firstCoveEnum != FileViewTreeEnum.VOUCHER_COVER) {
            this.getView().setVisible(false, "eafc_flexpanelap8", KEY_SH_FILTER_BTN);
        }
        // Fast-text and status filters run last, on the finished tree.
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
        // Group ids end in "Append" and "Image", so checkClickItem rejects them. A group is
        // attached only when it has files, and its caption then gets the count, e.g. "固定资产卡片-附件
        // (2)".
        TreeNode append = new TreeNode(assetsCard.getId(), nodeId + "assetsCardAppend", ASSETSCARDOTHER);
        List<TreeNode> appendList = new ArrayList<>();
        //1、固定资产卡片-附件
        getVoucherAppend(filterDto, voucherDto, appendList, append);
        if (appendList.size() > 0) {
            assetsCard.addChild(append);
            append.addChildren(appendList);
            append.setText(ASSETSCARDOTHER + " (" + appendList.size() + ")");
            for (TreeNode treeNode : appendList) {
                treeNode.setType(FileViewTreeEnum.ASSETSCARD_OTHER.getType());
                showNodeIds.add(nodeId);
            }
        }
        //2、固定资产卡片-影像
        TreeNode image = new TreeNode(assetsCard.getId(), nodeId + "assetsCardImage", ASSETSCARDIMAGE);
        List<TreeNode> imageList = new ArrayList<>();
        getAssetsCardImageInfo(dynamicObject, imageList, image);
        if (imageList.size() > 0) {
            assetsCard.addChild(image);
            image.addChildren(imageList);
            image.setText(ASSETSCARDIMAGE + " (" + imageList.size() + ")");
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
        // Images are type "2" entry rows from an image-system source, ordered by eafc_scan_type
        // and then eafc_file_order, nulls first. With none, no nodes are added.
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
        // Builds one invoice node under the root. Paper status comes from isMarkPaper; %S
        // upper-cases the type name, so type "abc" and number "123" give "ABC_123", plus " 【纸】"
        // when paper. Sources "1" and "2" add a leading "【影】". An empty invoice number replaces
        // the whole caption with "未知发票号".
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
            // The invoice type id is kept in the node data next to the entity status that
            // getIsPaparCaption reads.
            dto.setInvoiceType(invoiceType.getString( "id"));
            voucherinvoiceNode.setData(dto);
            voucherinvoiceNode.setType(FileViewTreeEnum.ROOT_INVOICE.getType());
            root.addChild(voucherinvoiceNode);
            showNodeIds.add(voucherinvoiceNode.getId());
        }
    }


    /**
     * Adds one bank receipt node under the root. The caption comes from fileObj, the sorted first
     * entry passed by getTreeRoot, while the node id uses the first row of the record's entry
     * collection; status 2 maps to VAR_2, others to VAR_1.
     */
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
        // Matches rows where the record is on either side of a relation; getTreeRoot reads a null
        // result as no relation.
        return BusinessDataServiceHelper.loadSingle("eafc_bill_relation", "fid", query.toArray());
    }

    /**
     * Builds the four groups of a bill cover. id is the cover's full node id, so group ids look
     * like "<uuid>_<fileId>billAppend" and the part after the underscore ends in Append, Invoice,
     * Image or Bank for checkClickItem. Groups are filled by the ArcBillDto overload of
     * getbillinfo and attached only when non-empty.
     */
    private void getBillTree(FilterDto filterDto, ArcBillDto arcBillDto, TreeNode root, String id, List<String> showNodeIds) {
        TreeNode billAppend = new TreeNode(root.getId(), id + "billAppend", BILLAPPEND);
        TreeNode billInvoice = new TreeNode(root.getId(), id + "billInvoice", BILLINVOICE);
        TreeNode billImage = new TreeNode(root.getId(), id + "billImage", BILLIMAGE);
        TreeNode billBank = new TreeNode(root.getId(), id + "billBank", BILLBANK);
        showNodeIds.add(id + "billAppend");
        showNodeIds.add(id + "billInvoice");
        showNodeIds.add(id + "billImage");
        showNodeIds.add(id + "billBank");
        // 依次构建附件、发票、影像、回单树
        List<TreeNode> billAppendList = new ArrayList<>();
        List<TreeNode> billinvoiceList = new ArrayList<>();
        List<TreeNode> billImageList = new ArrayList<>();
        List<TreeNode> billBankList = new ArrayList<>();
        getbillinfo(filterDto, arcBillDto, billAppendList, billinvoiceList, billImageList, billBankList, billAppend, billInvoice, billImage, billBank);
        // Captions get their counts only after getbillinfo has run, because getImageFileTreeNode
        // compares the bare BILLIMAGE caption when typing image files.
        if (billAppendList.size() > 0) {
            root.addChild(billAppend);
            billAppend.setText(String.format("%s (%s)", BILLAPPEND, billAppendList.size()));
            billAppend.addChildren(billAppendList);
            for (TreeNode treeNode : billAppendList) {
                treeNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        if (billinvoiceList.size() > 0) {
            root.addChild(billInvoice);
            billInvoice.setText(String.format("%s (%s)", BILLINVOICE, billinvoiceList.size()));
            billInvoice.addChildren(billinvoiceList);
            for (TreeNode treeNode : billinvoiceList) {
                treeNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        if (billImageList.size() > 0) {
            root.addChild(billImage);
            billImage.setText(String.format("%s (%s)",BILLIMAGE, billImageList.size()));
            billImage.addChildren(billImageList);
            for (TreeNode treeNode : billImageList) {
                showNodeIds.add(treeNode.getId());
            }
        }
        if (billBankList.size() > 0) {
            root.addChild(billBank);
            billBank.setText(String.format("%s (%s)",BILLBANK, billBankList.size()));
            billBank.addChildren(billBankList);
            for (TreeNode treeNode : billBankList) {
                showNodeIds.add(treeNode.getId());
            }
        }
    }

    /**
     * Image group for a bill: image-source type "2" entries sorted by scan type and order. When
     * the first sorted entry has source "1", the bill's image-system invoices are listed first,
     * then the files.
     */
    private void getBillImageInfo(FilterDto filterDto, ArcBillDto arcBillDto, List<TreeNode> billImageList, TreeNode billImage) {
        DynamicObject billObj = arcBillDto.getQueryObj();
        if (filterDto.isNotMakeFileShow(BILLIMAGE)){
            return;
        }
        List<DynamicObject> collectList = billObj.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .sorted(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(dynamicObject -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collectList)) {return;}
        String file_source = collectList.get(0).getString("eafc_file_source");
        if ("1".equals(file_source)) {
            // 文件来源为1时取单据关联的票据
            Set<ArcInvoiceDto> invoiceListCollect = arcBillDto.getBillInvoices();
            getImageInvoiceTreeNode(invoiceListCollect, billImage, billImageList);
        }
        // 只取影像数据
        getImageFileTreeNode(billObj, collectList, billImage, billImageList);
    }

    /**
     * One node per linked bank receipt that has entry files. The caption is the eafc_sign of its
     * first type-1 entry, or null when there is none; the id uses its first entry row. A BILLBANK
     * exclusion returns before any node is made.
     */
    private void getBillBankInfo(FilterDto filterDto,ArcBillDto arcBillDto, List<TreeNode> billBankList, TreeNode billBank) {
        // 判断是否隐藏该类别
        if (filterDto.isNotMakeFileShow(BILLBANK)){
            return;
        }
        DynamicObject billObj = arcBillDto.getQueryObj();
        QFilter[] bankFilter = {new QFilter("eafc_billid", "=", billObj.get("id")), new QFilter("eafc_bankreceiptid", "!=", 0L)};
        Set<ArcBankDto> billBanks = arcBillDto.getBillBanks();
        int index = 0;
        for (ArcBankDto arcBankDto : billBanks) {
            DynamicObject bankObject = arcBankDto.getQueryObj();
            DynamicObjectCollection entryFile = bankObject.getDynamicObjectCollection("eafc_entryfile");
            if (!entryFile.isEmpty()) {
                DynamicObject firstEntryFile = entryFile.get(0);
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(bankObject.getString("id"), null, "getBillBankInfo");
                int eafcEntityStatus = bankObject.getInt("eafc_entity_status");
                String text = bankObject.getDynamicObjectCollection("eafc_entryfile").stream()
                        .filter(file -> file.getInt("eafc_filetype") == 1)
                        .findFirst()
                        .map(file -> file.getString("eafc_sign"))
                        .orElse(null);
                if (2 == eafcEntityStatus) {
                    dto.setEntityStatus(EntityStatus.VAR_2.getValue());
                } else {
                    dto.setEntityStatus(EntityStatus.VAR_1.getValue());
                }
                TreeNode bankNode = new TreeNode(billBank.getId(), createNodeId(firstEntryFile.getString("id")), text);
                bankNode.setData(dto);
                bankNode.setType(FileViewTreeEnum.BILL_BANK.getType());
                billBankList.add(bankNode);
                index++;
            }

        }
    }

    /**
     * 获取凭证树
     */
    private void getVoucherTree(FilterDto filterDto, ArcVoucherDto arcVoucherDto, TreeNode voucherCover, String id, List<String> showNodeIds) {
        // 构建单据树
        List<TreeNode> billList = new ArrayList<>();
        // Children are added in fixed order: bills, bank receipts, invoices, attachments, images,
        // then custom-business groups. Group ids here are the raw file id plus a suffix without
        // underscore, e.g. "1587bank", which checkClickItem keeps whole and rejects.
        getbillinfo(filterDto, arcVoucherDto, billList, voucherCover, showNodeIds);
        if (billList.size() > 0) {
            voucherCover.addChildren(billList);
            for (TreeNode treeNode : billList) {
                treeNode.setType(FileViewTreeEnum.BILL_COVER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        // 构建回单树
        TreeNode bank = new TreeNode(voucherCover.getId(), id + "bank", BANK);
        List<TreeNode> bankList = new ArrayList<>();
        getBank(filterDto, arcVoucherDto, bankList, bank);
        if (bankList.size() > 0) {
            voucherCover.addChild(bank);
            bank.addChildren(bankList);
            bank.setText(BANK + " (" + bankList.size() + ")");
            for (TreeNode treeNode : bankList) {
                treeNode.setType(FileViewTreeEnum.VOUCHER_BANK.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        // 构建发票树
        TreeNode voucherInvoice = new TreeNode(voucherCover.getId(), id + "voucherInvoice", VOUCHERINVOICE);
        List<TreeNode> voucherinvoiceList = new ArrayList<>();
        getVoucherInvoice(filterDto,arcVoucherDto, voucherinvoiceList, voucherInvoice);
        if (voucherinvoiceList.size() > 0) {
            voucherCover.addChild(voucherInvoice);
            voucherInvoice.addChildren(voucherinvoiceList);
            voucherInvoice.setText(VOUCHERINVOICE + " (" + voucherinvoiceList.size() + ")");
            for (TreeNode treeNode : voucherinvoiceList) {
                treeNode.setType(FileViewTreeEnum.VOUCHER_INVOICE.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        // 构建附件树
        TreeNode append = new TreeNode(voucherCover.getId(), id + "voucherAppend", VOUCHERAPPEND);
        List<TreeNode> appendList = new ArrayList<>();
        getVoucherAppend(filterDto, arcVoucherDto, appendList, append);
        if (appendList.size() > 0) {
            voucherCover.addChild(append);
            append.addChildren(appendList);
            append.setText(VOUCHERAPPEND + " (" + appendList.size() + ")");
            for (TreeNode treeNode : appendList) {
                treeNode.setType(FileViewTreeEnum.VOUCHER_OTHER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        // 构建影像树
        TreeNode image = new TreeNode(voucherCover.getId(), id + "voucherImage", VOUCHERIMAGE);
        List<TreeNode> imageList = new ArrayList<>();
        getVoucherImage(filterDto, arcVoucherDto, imageList, image);
        if (imageList.size() > 0) {
            voucherCover.addChild(image);
            image.addChildren(imageList);
            image.setText(VOUCHERIMAGE + " (" + imageList.size() + ")");
            for (TreeNode treeNode : imageList) {
                showNodeIds.add(treeNode.getId());
            }
        }
        // 构建自定义业务单据树
        createCusBusTree(filterDto, arcVoucherDto, voucherCover, id, showNodeIds);
    }

    /**
     * 构建自定义业务单据树
     */
    private void createCusBusTree(FilterDto filterDto, ArcVoucherDto arcVoucherDto, TreeNode voucherCover, String id, List<String> showNodeIds) {
        // Groups the voucher's custom-business DTOs by business type; each type gets one cover
        // captioned "凭证-" plus the type name, whose id is a dashless UUID plus the special marker,
        // so checkClickItem rejects it. A cover is attached even when getVoucherCustomBus produced
        // no nodes for it.
        Set<ArcCustomBusDto> customBuss = arcVoucherDto.getCustomBuss();
        BusinessTypeConfig businessConfig = new BusinessTypeConfig();
        Map<String, List<ArcCustomBusDto>> cusBusDtoByBusNumMap =
                customBuss.stream()
                .collect(Collectors.groupingBy(ArcCustomBusDto::getBusinessType));
        Set<String> busNums = cusBusDtoByBusNumMap.keySet();
        for (String busNum : busNums) {
            List<ArcCustomBusDto> customBusDtos = cusBusDtoByBusNumMap.get(busNum);
            // 获取对应业务类型的对象
            BusinessTypeDto businessDto = businessConfig.getBusinessObjByBusNum(busNum);
            TreeNode cusbusCover = new TreeNode(voucherCover.getId(), UUID.randomUUID().toString().replace("-", "") + "FPY-EAFC-CUS-BUS-TYPE-SPECIAL", "凭证-" + businessDto.getName());
            cusbusCover.setType(FileViewTreeEnum.VOUCHER_CUSBUS.getType());
            for (ArcCustomBusDto customBusDto : customBusDtos){
                // 获取当前业务类型下的附件信息
                List<TreeNode> cusBusNodeList = new ArrayList<>();
                getVoucherCustomBus(businessDto,filterDto,customBusDto, cusbusCover, cusBusNodeList);
                for (TreeNode cusBusNode : cusBusNodeList){
                    cusbusCover.addChild(cusBusNode);
                }
            }
            voucherCover.addChild(cusbusCover);
        }
    }

    /**
     * Attachments are type "2" voucher entry rows whose source is outside imageSysList; the node
     * status follows the voucher's eafc_entity_status, not the file's. A VOUCHERAPPEND exclusion
     * returns before any node.
     */
    private void getVoucherAppend(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> voucherAppendList, TreeNode voucherAppend) {
        DynamicObject voucher = voucherDto.getQueryObj();
        // 判断是否展示凭证附件
        if (filterDto.isNotMakeFileShow(VOUCHERAPPEND)){
            return;
        }
        // 获取类型为 附件 的凭证文件
        List<DynamicObject> collect = voucher.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> !imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .collect(Collectors.toList());
        for (DynamicObject file : collect) {
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getVoucherAppend");
            int eafcEntityStatus = voucher.getInt("eafc_entity_status");
            String text = file.getString("eafc_sign");
            if (2 == eafcEntityStatus) {
                dto.setEntityStatus(EntityStatus.VAR_2.getValue());
            }else {
                dto.setEntityStatus(EntityStatus.VAR_1.getValue());
            }
            TreeNode voucherAppendNode = new TreeNode(voucherAppend.getId(), createNodeId(file.getString("id")), text);
            voucherAppendNode.setData(dto);
            voucherAppendList.add(voucherAppendNode);
        }
    }

    /**
     * Adds one node for a custom-business record and, below it, a group of its attachments.
     * Records without a type "1" main file add nothing. The node id uses the main file's id, so a
     * click previews that file, while the node data holds the record id, so showDefaultBusiness
     * opens the record's form.
     */
    public void getVoucherCustomBus(BusinessTypeDto businessDto, FilterDto filterDto, ArcCustomBusDto customBusDto, TreeNode cusbusCover, List<TreeNode> cusBusNodeList) {
        DynamicObject customBusObj = customBusDto.getQueryObj();
        customBusDto.getBusinessType();
        String busName = businessDto.getName();
        String busNum = businessDto.getNumber();
        // 自定义业务节点
        String cusBusText = customBusObj.getString("eafc_billname") + "-" + customBusObj.getString("eafc_billno");
        int eafcEntityStatus = customBusObj.getInt("eafc_entity_status");
        // 获取主文件(文件类型为1)
        List<DynamicObject> mainFiles = customBusObj.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> "1".equals(dynamicObject.getString("eafc_filetype")
                ))
                .collect(Collectors.toList());
        if (mainFiles.isEmpty()){ return;}
        DynamicObject mainFile = mainFiles.get(0);
        VoucherTreeNodeDto cusBusNodeDto = new VoucherTreeNodeDto(customBusObj.getString("id"), null, busNum + "_getVoucherCustomBus");
        if (2 == eafcEntityStatus) {
            cusBusNodeDto.setEntityStatus(EntityStatus.VAR_2.getValue());
        }else {
            cusBusNodeDto.setEntityStatus(EntityStatus.VAR_1.getValue());
        }
        TreeNode cusBusNode = new TreeNode(cusbusCover.getId(), createNodeId(mainFile.getString("id")), cusBusText);
        cusBusNode.setData(cusBusNodeDto);
        cusBusNode.setType(FileViewTreeEnum.CUSBUS.getType());
        cusBusNodeList.add(cusBusNode);
        String cusBusId = customBusObj.getString("id");
        // 自定义业务附件
        // 获取类型为 附件 的文件
        List<DynamicObject> collect = customBusObj.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype")))
                .collect(Collectors.toList());
        // Attachment nodes also keep the record id in their data while their ids carry the file
        // ids. The group is attached only when it received children, and its special suffix keeps
        // checkClickItem from previewing it.
        if (CollectionUtils.isEmpty(collect)){return;}
        TreeNode cusBusAppend = new TreeNode(cusBusNode.getId(), createNodeId(cusBusId + "FPY-EAFC-CUS-BUS-TYPE-SPECIAL"), busName + "-附件");
        for (DynamicObject file : collect) {
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(customBusObj.getString("id"), null, busNum + "_getVoucherCustomBus");
            String sign = file.getString("eafc_filename");
            String text = null;
            // 文件状态: 1电子 2纸质
            int appendEntityStatus = customBusObj.getInt("eafc_entity_status");
            // Status 2 appends " 【纸】" to the file name and sets VAR_2; any other status keeps the
            // plain name with VAR_1.
            if (2 == appendEntityStatus){
                text = String.format("%s 【纸】", sign);
                dto.setEntityStatus(EntityStatus.VAR_2.getValue());
            }else{
                text = sign;
                dto.setEntityStatus(EntityStatus.VAR_1.getValue());
            }
            TreeNode appendNode = new TreeNode(cusBusAppend.getId(), createNodeId(file.getString("id")), text);
            appendNode.setData(dto);
            appendNode.setType(FileViewTreeEnum.CUSBUS.getType());
            cusBusAppend.addChild(appendNode);
        }
        if (cusBusAppend.getChildren() == null || cusBusAppend.getChildren().isEmpty()) {return;}
        cusBusNode.addChild(cusBusAppend);
    }

    /**
     * Same selection and order as the bill image group; when the first sorted entry has source
     * "1", the voucher's image-system invoices come before the image files.
     */
    public void getVoucherImage(FilterDto filterDto, ArcVoucherDto arcVoucherDto, List<TreeNode> voucherImageList, TreeNode voucherImage) {
        DynamicObject voucher = arcVoucherDto.getQueryObj();
        // 判断是否不显示
        if (filterDto.isNotMakeFileShow(VOUCHERIMAGE)){
            return;
        }
        List<DynamicObject> collectList = voucher.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .sorted(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(dynamicObject -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collectList)) {return;}
        String file_source = collectList.get(0).getString("eafc_file_source");
        if ( file_source.equals("1")) {
            // 文件来源为1时取凭证关联的票据
            Set<ArcInvoiceDto> invoiceListCollect = arcVoucherDto.getVoucherInvoices();
            getImageInvoiceTreeNode(invoiceListCollect, voucherImage, voucherImageList);
        }
        // 只取影像数据
        getImageFileTreeNode(voucher, collectList, voucherImage, voucherImageList);
    }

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
                // The caption is the scan-type label, "_" and eafc_sign: scan type "0" gives 封面,
                // "1" gives 发票, anything else 附件; a blank sign becomes "未知" plus the label, e.g.
                // "发票_未知发票".
                int eafcEntityStatus = dynamicObject.getInt("eafc_entity_status");
                String scanType = file.getString("eafc_scan_type");
                String fileType;
                if ("0".equals(scanType)) {
                    fileType = "封面";
                } else if ("1".equals(scanType)) {
                    fileType = "发票";
                } else {
                    fileType = APPEND;
                }
                String sign = StringUtils.isBlank(file.getString("eafc_sign")) ? "未知" + fileType : file.getString("eafc_sign");
                String text = fileType + "_" + sign;
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getImageFileTreeNode");
                // Paper files get " 【纸】" and VAR_2. Otherwise VAR_1 is set only when the owner's
                // status is 1, so other statuses leave the data without a status.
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
                // The type depends on the parent's exact caption, which is why callers append
                // counts only afterwards: "单据-影像" gives BILL_OTHER, "凭证-影像" gives VOUCHER_OTHER,
                // any other caption OTHER.
                if(node.getText().equals(BILLIMAGE)) {
                    fileNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                } else if(node.getText().equals(VOUCHERIMAGE)){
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
        // Only invoices whose source is in imageSysList are listed. The caption is "发票_" plus
        // TYPE_number, with %S upper-casing the type name and " 【纸】" for paper; a missing number
        // gives "未知发票". The type follows the parent caption: BILLIMAGE gives BILL_INVOICE,
        // anything else VOUCHER_INVOICE.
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
                        if(node.getText().equals(BILLIMAGE)) {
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
        // Lists the voucher's invoices whose source is outside imageSysList, since image-system
        // invoices appear in getVoucherImage. Captions use the TYPE_number format of
        // getInvoiceTree without the 【影】 prefix, reading the type name by the path
        // invoice_type.name.
        Set<ArcInvoiceDto> voucherInvoices = voucherDto.getVoucherInvoices();
        if (filterDto.isNotMakeFileShow(VOUCHERINVOICE)) {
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
        // A bank receipt becomes a node only when it has entry files; the caption is its first
        // file's eafc_sign and the id uses that file's id.
        List<ArcBankDto> voucherBanks = new ArrayList<>(voucherDto.getVoucherBanks());
        if (filterDto.isNotMakeFileShow(BANK)) {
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
        // Lists the voucher's bills as cover nodes with their four groups. The early return fires
        // only when all five bill categories are excluded.
        List<TreeNode> tmpList = new ArrayList<>();

        Set<ArcBillDto> voucherBills = voucherDto.getVoucherBills();
        if (
                filterDto.isNotMakeFileShow("单据-封面")
                        &&
                        filterDto.isNotMakeFileShow(BILLINVOICE)
                        &&
                        filterDto.isNotMakeFileShow(BILLBANK)
                        &&
                        filterDto.isNotMakeFileShow(BILLIMAGE)
                        &&
                        filterDto.isNotMakeFileShow(BILLAPPEND)) {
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
                // The caption is the sign of the first type-1 file, and the node id uses the first
                // entry whose filetype is the string "1". Without a caption the id suffix becomes
                // "未知单据名" and the caption stays null.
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
                // Group ids are createNodeId(billId + suffix), so after the underscore they end in
                // Append, Invoice, Image or Bank.
                TreeNode billAppend = new TreeNode(billNode.getId(), createNodeId(billId + "billAppend"), BILLAPPEND);
                TreeNode billInvoice = new TreeNode(billNode.getId(), createNodeId(billId + "billInvoice"), BILLINVOICE);
                TreeNode billImage = new TreeNode(billNode.getId(), createNodeId(billId + "billImage"), BILLIMAGE);
                TreeNode billBank = new TreeNode(billNode.getId(), createNodeId(billId + "billBank"), BILLBANK);

                List<TreeNode> billAppendList = new ArrayList<>();
                List<TreeNode> billinvoiceList = new ArrayList<>();
                List<TreeNode> billImageList = new ArrayList<>();
                List<TreeNode> billBankList = new ArrayList<>();

                getbillinfo(filterDto, voucherBill, billAppendList, billinvoiceList, billImageList, billBankList, billAppend, billInvoice, billImage, billBank);

                //以下是像树节点添加显示数量的逻辑
                if (billAppendList.size() > 0) {
                    billAppend.setText(String.format("%s (%s)", BILLAPPEND, billAppendList.size()));
                    billNode.addChild(billAppend);
                    billAppend.addChildren(billAppendList);
                    for (TreeNode treeNode : billAppendList) {
                        treeNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                        showNodeIds.add(treeNode.getId());
                    }
                }
                if (billinvoiceList.size() > 0) {
                    billInvoice.setText(String.format("%s (%s)", BILLINVOICE, billinvoiceList.size()));
                    billNode.addChild(billInvoice);
                    billInvoice.addChildren(billinvoiceList);
                    for (TreeNode treeNode : billinvoiceList) {
                        treeNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
                        showNodeIds.add(treeNode.getId());
                    }
                }
                if (billImageList.size() > 0) {
                    billNode.addChild(billImage);
                    billImage.setText(String.format("%s (%s)", BILLIMAGE, billImageList.size()));
                    billImage.addChildren(billImageList);
                    for (TreeNode treeNode : billImageList) {
                        showNodeIds.add(treeNode.getId());
                    }
                }
                if (billBankList.size() > 0) {
                    billNode.addChild(billBank);
                    billBank.setText(String.format("%s (%s)", BILLBANK, billBankList.size()));
                    billBank.addChildren(billBankList);
                    for (TreeNode treeNode : billBankList) {
                        showNodeIds.add(treeNode.getId());
                    }
                }
                // Same keep rule as voucher covers, with "单据-封面": kept unless excluded, and when
                // excluded only if some group survived.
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
        // Bills are ordered by caption in ascending String order.
        if (!tmpList.isEmpty()) {
            //根据字段排序
            billList.addAll(tmpList.
                    stream().sorted(Comparator.comparing(TreeNode::getText))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Fills the four groups for one bill. Attachments are type "2" entries outside imageSysList;
     * invoices are the bill's invoices outside imageSysList. Paper marking here follows
     * eafc_entity_status 2 directly rather than isMarkPaper. Images and bank receipts are
     * delegated at the end.
     */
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
                filterDto.isNotMakeFileShow(BILLINVOICE) &&
                filterDto.isNotMakeFileShow(BILLBANK) &&
                filterDto.isNotMakeFileShow(BILLIMAGE) &&
                filterDto.isNotMakeFileShow(BILLAPPEND)) {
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
            if (filterDto.isNotMakeFileShow(BILLAPPEND)) {
                continue;
            }
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getbillinfo");
            String text = null;
            // 纸质标识和节点状态按单据实体状态设置
            int eafcEntityStatus = billDyObj.getInt("eafc_entity_status");
            String sign = file.getString("eafc_sign");
            if (2 == eafcEntityStatus) {
                text = String.format("%s 【纸】", sign);
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                text = sign;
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
                    if (filterDto.isNotMakeFileShow(BILLINVOICE)) {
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

        // Returns the values of the first control filter whose key contains key, in the filter
        // map's iteration order. Without a context the result is an empty list; without control
        // filters it falls back to the column's default values.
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
        if (BILLINVOICE.equals(type)) {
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
        } else if (BILLAPPEND.equals(type)) {
            text = file.getString("eafc_sign");
        }
        return text;
    }


    /**
     * Previews a record's file without a click: for eafc_invoice records the download URL or, when
     * empty, the snapshot URL with eafc_rotation_angle; for others the first entry file's URL and
     * rotation.
     */
    private void showDefaultFile(DynamicObject firstDynamicObject) {
        String fileUrl = "";
        String rotationAngle = "";
        //判断使用附件分录的url还是发票的url
        if (!"eafc_invoice".equals(firstDynamicObject.getDataEntityType().getName())) {
            DynamicObjectCollection entryFileDyObjs = firstDynamicObject.getDynamicObjectCollection("eafc_entryfile");
            fileUrl = entryFileDyObjs.get(0).getString("eafc_fileurl");
            rotationAngle = entryFileDyObjs.get(0).getString("fpy_rotation_angle");
        } else {
            fileUrl = StringUtil.defaultIfEmpty(firstDynamicObject.getString("download_url"),
                    firstDynamicObject.getString("snapshot_url"));
            rotationAngle = firstDynamicObject.getString("eafc_rotation_angle");
        }
        //获取文件真实路径
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
        showImage(realPath, StringUtils.substringAfterLast(realPath, "."), rotationAngle);

    }

    /**
     * Sets eafc_file_type from the node type and switches the right-hand panels by type. pkValue
     * is the id from the node data: a record id for covers, invoices and bank receipts, an entry
     * file id for attachment and image types, which is why that branch queries eafc_base_bill by
     * eafc_entryfile.id.
     */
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
                .setVisible(Boolean.FALSE, new String[]{"eafc_eafc_invoice_detail_flex"});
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
            // Voucher cover: shows the voucher fields, fills them from the loaded record, stores
            // its id in eafc_vouhcerid for exportfilezip, and lets showRelation fill the upper and
            // lower links.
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
            // Bill cover: swaps the voucher fields for bill number, bill name, maker and scanned
            // bill number, then fills them and the relation links.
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
            // Invoice and bank types hide panels 6, 7 and 9 and reuse the card entry, filled by
            // showInvoiceInfo or showBankReceiptInfo.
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
            // File types show only the owner's status, organisation and book type, looked up
            // through the entry file id.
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
            // Custom-business and all remaining types open the record's own form read-only inside
            // eafc_flexpanelap9, using the enum's table name as form id and its name as the
            // viewbill parameter.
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
            // File types hide the behaviour-log tab; all others rebuild it from the log rows for
            // pkValue.
            this.getView().setVisible(false,"eafc_tab_beh");
        } else {
            showBehavior(pkValue);
        }

    }

  /**
   * Loads log rows whose eafc_bill_relationid is pkValue, ordered by time and then behaviour, and
   * hides the tab when there are none. Each row becomes a finished timeline item: the executor as
   * title, grey lines for time (yyyy-MM-dd HH:mm:ss, omitted when null) and source, and the
   * behaviour enum's name as label; null user or source show as empty text.
   */
  private void showBehavior(Object pkValue) {
    Timeline timeline = this.getView().getControl("eafc_timeline_behavior");
    QFilter idFilter = new QFilter("eafc_bill_relationid", "=", pkValue);
    DynamicObject[] behaviors = BusinessDataServiceHelper.load(
        "fpy_behavior_log",
        "id,eafc_behavior_time,eafc_user_name,eafc_behavior,eafc_behavior_source", new QFilter[] {idFilter},
        "eafc_behavior_time,eafc_behavior");
    if(behaviors.length==0){
      this.getView().setVisible(false,new String[] {"eafc_tab_beh"});
      return;
    }else {
      this.getView().setVisible(true,new String[] {"eafc_tab_beh"});
    }

    List<TimelineOption> timelineOptions = new ArrayList<>();
    for (DynamicObject behavior : behaviors) {
      TimelineOption timelineOption = new TimelineOption();
      List<TimelineText> descriptions = new ArrayList<>();
      if (null != behavior.getDate("eafc_behavior_time")) {
        String date = DateUtils.formatDate(behavior.getDate("eafc_behavior_time"), "yyyy-MM-dd HH:mm:ss");
        descriptions.add(new TimelineText(new LocaleString("行为时间：" + date), new TimeLineStyle("#999999")));
      }
      String behaviorSource = behavior.getString("eafc_behavior_source") == null ? "" :
          behavior.getString("eafc_behavior_source");
      String userName = behavior.getString("eafc_user_name") == null ? "" :
          behavior.getString("eafc_user_name");
      descriptions.add(new TimelineText(new LocaleString("行为来源：" + behaviorSource), new TimeLineStyle("#999999")));
      TimelineText title = new TimelineText(new LocaleString("执行人：" + userName), new TimeLineStyle("#999999"));
      timelineOption.setContent(new TimelineContentOption(title, descriptions));
      timelineOption.setLabel(new TimelineLabelOption(new TimelineText(new LocaleString(
          FpyBehaviorLogConstant.Behavior.getEnumByValue(behavior.getString("eafc_behavior")).getName()),
          new TimeLineStyle("#212121")), new TimelineText(new LocaleString(""), new TimeLineStyle("#999999"))));
      timelineOption.setStatus(TimelineOption.Status.FINISH.getValue());
      timelineOption.setDotDisplay(TimelineOption.DotDisplay.DEFAULT.getValue());
      timelineOptions.add(timelineOption);
    }

    timeline.setClientTimelineOptions(timelineOptions);
  }

  /**
   * 赋值 状态/组织/账簿类型
   * @param dynamicObject
   */
  private void setohterInfo(DynamicObject dynamicObject) {
    // Copies status, org id and book-type name into header fields; org and eafc_book_type must be
    // present on the object, as in the three-field query made for file types.
    getModel().setValue("eafc_eafc_entity_status1",dynamicObject.getInt("eafc_entity_status"));
    getModel().setValue("eafc_org",dynamicObject.getDynamicObject("org").getPkValue());
    getModel().setValue("eafc_eafc_book_type",dynamicObject.getDynamicObject("eafc_book_type").getString("name"));

  }

  /**
   * Resets the card entry to one new row and fills it from the receipt. pkValue text that is
   * empty, "null" or 0 skips the query and leaves the row blank apart from its type. Otherwise the
   * fields listed by getProperty are read with queryOne.
   */
  private void showBankReceiptInfo(Object pkValue,FileViewTreeEnum byTableName) {
      Long bankReceiptId ;
      CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
      this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
      int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");
      if (pkValue.toString() == null || "".equals(pkValue.toString()) || "null".equals(pkValue.toString())) {
        bankReceiptId = null;
      } else {
        bankReceiptId = Long.valueOf(pkValue.toString());
      }
      JSONObject fileJson = new JSONObject();
      if (bankReceiptId == null || bankReceiptId == 0 ) {

      } else {
        String entityName = byTableName.getTableName();
        String property = getProperty(entityName);
        QFilter[] bankFileFilter = new QFilter[1];
        bankFileFilter[0] = new QFilter("id", "=", bankReceiptId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, property, bankFileFilter);
        if (dynamicObject == null) {
          logger.info("回单查询结果为空");
        } else {
          DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();

          // Copies each property value under its property name, so the fileJson keys match the
          // names read below.
          properties.forEach(prop -> {
            fileJson.put(prop.getName(), dynamicObject.get(prop));
          });
        }

      }

      //设置卡片默认都隐藏
      invoiceCardEntry.setChildVisible(Boolean.FALSE, index, new String[] {"eafc_invoice_card"});

      //设置文件类型
      getModel().setValue("eafc_combofield", byTableName.getType(), index);
      // The row's type combo is set to the node type; the status is set only when present, while
      // the other fields are set from the JSON even when absent, which gives null.
      if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
        getModel().setValue("eafc_eafc_entity_status", fileJson.getIntValue("eafc_entity_status"), index);
      }

      getModel().setValue("eafc_eafc_tradetype", fileJson.getString("eafc_tradetype"), index);
      getModel().setValue("eafc_eafc_tradeid", fileJson.getString("eafc_tradeid"), index);
      getModel().setValue("eafc_eafc_amount", fileJson.getString("eafc_amount"), index);
      getModel().setValue("eafc_eafc_tradedate", fileJson.getString("eafc_tradedate"), index);
      getModel().setValue("eafc_eafc_paymentbank", fileJson.getString("eafc_paymentbank"), index);
      getModel().setValue("eafc_eafc_paymentname", fileJson.getString("eafc_paymentname"), index);
      getModel().setValue("eafc_eafc_paymentaccount", fileJson.getString("eafc_paymentaccount"), index);
      getModel().setValue("eafc_eafc_payeebank", fileJson.getString("eafc_payeebank"), index);
      getModel().setValue("eafc_eafc_payeename", fileJson.getString("eafc_payeename"), index);
      getModel().setValue("eafc_eafc_payeeaccount", fileJson.getString("eafc_payeeaccount"), index);
      getModel().setValue("eafc_bank_no", fileJson.getString("eafc_bank_no"), index);

  }

  /**
   * Resets the card entry to one current row, hides every invoice field, the bank receipt card and
   * labels 26 to 29, then shows and fills only the fields mapped for the invoice's type.
   */
  private void showInvoiceInfo(Object pkValue,FileViewTreeEnum byTableName) {
    Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();
    CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
    this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
    int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");
    JSONArray fileJsonArray = new JSONArray();
    this.getView().getModel().setEntryCurrentRowIndex("eafc_eafc_entryentity", index);
    //设置卡片默认都隐藏
    invoiceCardEntry.setChildVisible(Boolean.FALSE, index, allInvoiceField.toArray(new String[allInvoiceField.size()]));
    invoiceCardEntry.setChildVisible(Boolean.FALSE, index, new String[] {"eafc_bank_receipt_card"});
    invoiceCardEntry.setChildVisible(Boolean.FALSE, index,
        new String[] {"fpy_labelap_26", "fpy_labelap_27", "fpy_labelap_28", "fpy_labelap_29"});

    Long invoiceFid = Long.valueOf(pkValue.toString());

    JSONObject fileJson = new JSONObject();
    // The recognition service returns the invoice's fields by id; an id of 0 skips the call and
    // leaves an empty JSON object.
    if (invoiceFid == null || invoiceFid == 0 || "null".equals(invoiceFid)) {

    } else {
      //发票识别信息 包括发票类型，识别的数据
      RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
      fileJson = recognitionQueryService.queryInvoiceById(invoiceFid);
    }

    // A missing result or missing invoice_type falls back to the OTHER_INVOICE code, which is also
    // written into the JSON so the field map below uses the same type.
    Long invoiceType = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
    if (fileJson == null || fileJson.getLong("invoice_type") == null) {
      if (fileJson == null) {
        fileJson = new JSONObject();
      }
      fileJson.put("invoice_type", invoiceType);
    } else {
      invoiceType = fileJson.getLong("invoice_type");
    }
    fileJsonArray.add(fileJson);

    //设置文件类型
    getModel().setValue("eafc_combofield",byTableName.getType(),index);

    // The type combo on the row records the resolved type code.
    getModel().setValue("eafc_invoice_type_combo", invoiceType,index);

    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
      getModel().setValue("eafc_eafc_entity_status", fileJson.getString("eafc_entity_status"),index);
    }

    //根据发票类型获取需要展示的发票字段映射
    Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
    Boolean editAllowFlag = Boolean.FALSE;
    if (invoiceFieldMap != null) {
      List<String> amountField = InvoiceCollectField.getAmountField();
      // Map keys are JSON field names and values are control keys; entries whose control is absent
      // are skipped. Amount fields are rounded to two places by transToPoint, and encryptField,
      // with editing not allowed, decides whether encrypt masks the value.
      for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
        if (null == this.getControl(invoiceField.getValue())) {
          continue;
        }
        //设置发票对应字段可见
        invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[] {invoiceField.getValue()});
        //字段是否需要加密显示
        Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), editAllowFlag);
        // A key like "a,b" writes each non-empty part into the same control in turn, so the last
        // non-empty one wins: a = "x", b = "y" leaves "y".
        if (invoiceField.getKey().contains(",")) {
          String[] valueKeys = invoiceField.getKey().split(",");
          //将多个key次的值加载到一个组件里
          for (String valueKey : valueKeys) {
            String fieldValue = fileJson.getString(valueKey);
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fieldValue)) {
              //金额字段按两位小数转换
              if (amountField.contains(valueKey)) {
                fieldValue = BigDecimalUtil.transToPoint(fieldValue,2);
              }
              getModel().setValue(invoiceField.getValue(),
                  encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue,index);
            }
          }
        } else {
          String fieldValue = fileJson.getString(invoiceField.getKey());
          if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
            //金额字段按两位小数转换
            fieldValue = BigDecimalUtil.transToPoint(fieldValue,2);
          }
          //设置字段的值
          Control control = this.getControl(invoiceField.getValue());
          // Date controls take the value as a Date from the JSON rather than as text, and skip
          // encryption.
          if (control instanceof DateEdit) {
            getModel().setValue(invoiceField.getValue(),fileJson.getDate(invoiceField.getKey()),index);
            continue;
          }
          getModel().setValue(invoiceField.getValue(),
              encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue,index);
        }
      }
    }

    //根据发票类型判断是哪种电子发票，设置对应的信息可见
    if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
      invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[] {"fpy_labelap_26"});
    } else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
      invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[] {"fpy_labelap_27"});
    } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
      invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[] {"fpy_labelap_28"});
    } else if (InputInvoiceTypeEnum.RAILWAY_ELE_INVOICE.getCode().equals(invoiceType)) {
      invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[] {"fpy_labelap_29"});
    }

  }

  /**
   * Builds a comma-separated select list from the entity's property names that have a non-empty
   * alias; properties p1 and p2 with aliases and p3 without give "p1,p2".
   */
  private String getProperty(String entityName) {
    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
    ArrayList<Object> propertyNames = new ArrayList<>();
    DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
    for (IMetadata metadata : properties) {
      if(StringUtils.isEmpty(metadata.getAlias())){
        continue;
      }
      propertyNames.add(metadata.getName());
    }

    return StringUtils.join(propertyNames, ",");
  }

  /**
   * Hides both relation panels, then shows the upper and lower ones found by the two-argument
   * getRelation. Each label shows the related record's first type-1 file sign, and its id goes
   * into eafc_upper_fid or eafc_down_fid for the viewupper and viewdown operations.
   */
  private void showRelation(Object pkValue,FileViewTreeEnum byTableName) {
    Map<String, DynamicObject> relation = getRelation(Long.valueOf(pkValue.toString()), byTableName.getTableName());
    this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap3","eafc_flexpanelap4");
    DynamicObject upper = relation.get("upper");
    DynamicObject down = relation.get("down");
    if(null!= upper){
      this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap3");
      Label label = this.getControl("eafc_labelap6");
      String  text = upper.getDynamicObjectCollection("eafc_entryfile")
          .stream()
          .filter(file -> file.getInt("eafc_filetype") == 1)
          .findFirst()
          .map(file -> file.getString("eafc_sign"))
          .orElse(null);
      this.getModel().setValue("eafc_upper_fid",  upper.getLong("id"));
      label.setText(text);
    }

    if(null!= down){
      this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap4","eafc_eafc_labelap5");
      Label label = this.getControl("eafc_labelap7");
      String  text = down.getDynamicObjectCollection("eafc_entryfile")
          .stream()
          .filter(file -> file.getInt("eafc_filetype") == 1)
          .findFirst()
          .map(file -> file.getString("eafc_sign"))
          .orElse(null);
      this.getModel().setValue("eafc_down_fid",  down.getLong("id"));
      label.setText(text);
    }

  }

  /**
   * Loads every relation row where billid is on either side. A row with billid as the lower side
   * yields the upper record, one with billid as the upper side yields the lower record, each
   * loaded from tableName; a zero on the other side is ignored. Later rows overwrite earlier ones.
   * Example: rows (5, upper 3) and (8, upper 5) for billid 5 give upper = 3, down = 8.
   */
  private Map<String, DynamicObject>  getRelation(Long billid,String  tableName) {
    Map<String, DynamicObject> res = new HashMap<>();
    QFilter qFilter = new QFilter("eafc_billid", "=", billid).or("eafc_upper_billid", "=", billid);
    DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
        "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());
    if(billRelations.length>0){
      for (DynamicObject billRelation : billRelations) {
          if(billid.equals(billRelation.getLong("eafc_billid") )&& 0 !=billRelation.getLong("eafc_upper_billid") ){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billRelation.getLong("eafc_upper_billid"),tableName);
            if(null !=dynamicObject){
              res.put("upper",dynamicObject);
            }
          }else if(billid.equals(billRelation.getLong("eafc_upper_billid") )&&0 !=billRelation.getLong("eafc_billid")){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billRelation.getLong("eafc_billid"),tableName);
            if(null !=dynamicObject){
              res.put("down",dynamicObject);
            }
          }
      }
    }
    return res;
  }

    /**
     * Sends the preview payload to the custom control. The last path segment is URL-encoded as
     * UTF-8, so ".../a b.pdf" becomes ".../a+b.pdf", and FileUtils.getOfdToPdfUrl then maps the
     * URL before use.
     */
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
        // Watermark settings are read for eafc_water_call_record, the same key passed to the
        // preview URL service below.
        WaterMark waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
        Long waterMarkUserId = (Long)this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");
        url = FileUtils.getOfdToPdfUrl(url);
        Map<String, String> map = null;
        // A watermarked copy is used when both the PARAM_WATERMASK_USER parameter and a watermark
        // setting exist; an empty result leaves the map empty, so no preview URL is sent.
        // Otherwise the preview URL and type come from UrlServiceUtils directly.
        if (waterMarkUserId != null && waterMark != null) {
            String waterMarkRemark = (String)this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK");
            Map<String, String> waterRelMap = waterCallRecordService.getFileByDbCache(waterMarkUserId, waterMarkRemark, JSON.toJSONString(waterMark), Collections.singletonList(url));
            if (waterRelMap.size() == 0) {
                map = new HashMap<>();
            } else {
                String waterMarkUrl = waterRelMap.values().stream().findFirst().get();
                map = UrlServiceUtils.getAttachmentPreviewUrlAndType(waterMarkUrl, fileType, null, "eafc_water_call_record");
            }
        } else {
            map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null, "eafc_water_call_record");
        }
        urlMap.putAll(map);
        // rotationAngle must be integer text or empty; empty means 0 degrees.
        int rotateDeg = 0;
        if (StringUtils.isNotEmpty(rotationAngle)) {
            rotateDeg = Integer.valueOf(rotationAngle);
        }
        urlMap.put("rotateDeg", rotateDeg);
        urlMap.put("pixel", "");
        urlMap.put("region", "");
        String displayFlag;
        // png, jpg and jpeg in any letter case use showImage; every other extension, including
        // none, uses showOther.
        if ("png".equalsIgnoreCase(fileType) || "jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)) {
            displayFlag = "showImage";
        } else {
            displayFlag = "showOther";
        }
        urlList.add(urlMap);
        CustomControl customControl = this.getControl("eafc_customcontrolap");
        JSONObject customControlMap = new JSONObject();
        // The payload holds the page id, the one-element URL list, the host panel selector, the
        // display flag and a timestamp that makes each payload differ from the previous one, even
        // for the same file.
        customControlMap.put("pageId", this.getView().getPageId());
        customControlMap.put("list", urlList);
        customControlMap.put("flexKey", "#eafc_splitpanelap1");
        customControlMap.put("displayFlag", "showImage");
        if (StringUtils.isNotEmpty(displayFlag)) {
            customControlMap.put("displayFlag", displayFlag);
        }
        customControlMap.put("time", System.currentTimeMillis());
        customControl.setData(customControlMap);
    }

    /**
     * Keeps the select-all box eafc_select_0 consistent with the category boxes; eafc_check_multi
     * only toggles tree multi-select. For select boxes the page cache records the first change of
     * a cascade in firstChangeName and firstChangeValue, so nested setValue calls know whether the
     * user started with select-all or with one box; propertyChanged clears it.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        TreeView treeView = getView().getControl(KEY_TREECONTROL);
        String changName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        if ("eafc_check_multi".equals(changName)) {
            treeView.setMulti(Boolean.valueOf(String.valueOf(newValue)));
            return;
        }
        // Unchanged values and properties outside the select group stop here.
        if (null != oldValue && oldValue.equals(newValue)) return;
        if (!getStaticSelectList().contains(changName) && !SELECT_ALL.equals(changName)) return;

        Boolean newBoolean = Boolean.valueOf(String.valueOf(newValue));
        String cachedFirstName = getPageCache().get("firstChangeName");
        if (StringUtils.isEmpty(cachedFirstName)) {
            getPageCache().put("firstChangeName", changName);
            getPageCache().put("firstChangeValue", newValue.toString());
        }

        String firstNewValue = getPageCache().get("firstChangeValue");
        String firstChangeName = getPageCache().get("firstChangeName");
        Boolean firstNewBoolean = Boolean.valueOf(firstNewValue);
        // A cascade started by unticking a single box only unticks select-all. Example: the user
        // unticks eafc_select_3; select-all is set false, which re-enters with changName
        // eafc_select_0 and returns at the next check because the first change was not select-all.
        if (!firstNewBoolean && !SELECT_ALL.equals(changName)) {
            getModel().setValue(SELECT_ALL, false);
            return;
        }
        // A select-all change started by the user sets every box except eafc_select_1 to the new
        // value; each setValue re-enters this method as a nested change.
        if (SELECT_ALL.equals(changName)) {
            if (SELECT_ALL.equals(changName) && !newBoolean && !firstChangeName.equals(SELECT_ALL)) return;
            if (SELECT_ALL.equals(changName)) {
                for (String select : getStaticSelectList()) {
                    if ("eafc_select_1".equals(select)) continue;
                    getModel().setValue(select, newValue);
                }
            }
        }

        // Select-all becomes true only when the changed box is ticked and every other box in the
        // list is ticked; otherwise it becomes false.
        Boolean allres = true;
        for (String select : getStaticSelectList()) {
            if (select.equals(changName)) continue;
            allres = allres&& Boolean.valueOf(getModel().getValue(select).toString());
        }
        if (allres && newBoolean) {
            getModel().setValue(SELECT_ALL, true);
        } else {
            getModel().setValue(SELECT_ALL, false);
        }
    }

    /**
     * Ends a cascade: once the property that started it has changed, the markers are removed so
     * the next user change starts a new cascade.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals(getPageCache().get("firstChangeName"))) {
            getPageCache().remove("firstChangeName");
            getPageCache().remove("firstChangeValue");
        }
    }

    /**
     * Previews the first entry file of the eafc_base_bill record named by the node data and shows
     * its fields; updateRoot calls it after a search rebuilds the tree.
     */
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

    /**
     * Expands the node and every descendant, then collapses the node's children after the first.
     * Example: a root with three covers leaves cover 0 open with its groups and covers 1 and 2
     * closed.
     */
    private void expandAllNode(TreeNode treeNode, TreeView treeView) {
        treeView.expand(treeNode.getId());
        expandChildNode(treeNode.getChildren(), treeView);
        for (int i = 0; i < treeNode.getChildren().size(); i++) {
            if (i > 0) {
                treeView.collapse(treeNode.getChildren().get(i).getId());
            }
        }
    }

    /**
     * Depth-first expansion; a null or empty list ends the recursion.
     */
    private void expandChildNode(List<TreeNode> rootNodes, TreeView treeView) {
        if (CollectionUtils.isEmpty(rootNodes)) {
            return;
        }
        for (TreeNode child : rootNodes) {
            treeView.expand(child.getId());
            expandChildNode(child.getChildren(), treeView);
        }
    }

    private static void delNotSelect(Boolean selected, TreeNode rootNode, FileViewTreeEnum nodeType) {
        if (!selected) {
            deleteNodesByText(rootNode, nodeType);
        }
    }

    private static void deleteNodesByText(TreeNode rootNode, FileViewTreeEnum nodeType) {
        TreeNode treeNodeByText = rootNode.getTreeNodeByText(nodeType.getName(), 5);
        if (null != treeNodeByText) {
            rootNode.deleteChildNode(treeNodeByText.getId());
            deleteNodesByText(rootNode, nodeType);
        }
    }

    /**
     * Prefixes the id with a dashless random UUID and an underscore. The UUID has 32 hex
     * characters and no underscore, so the first underscore separates prefix and id even when the
     * id has underscores: "…_12_a" yields "12_a". The random part makes two nodes for the same
     * file id distinct.
     */
    private String createNodeId(String id) {
        return UUID.randomUUID().toString().replace("-", "") + "_" + id;
    }

    /**
     * Replays a click on the cached focus node, or on the tree's own focus node when nothing is
     * cached, through treeView.treeNodeClick.
     */
    public void onCountDownEnd(CountDownEvent evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (key.equals(EAFC_COUNTDOWNAP_AP)) {
            TreeView treeView = getView().getControl(KEY_TREECONTROL);
            String focusId = getView().getPageCache().get(TREE_FOCUS_ID_CACHE);
            focusId = StringUtil.isBlank(focusId) ? treeView.getTreeState().getFocusNodeId() : focusId;
            treeView.treeNodeClick(null, focusId);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    /**
     * Sets up the search columns: renames the first fast column, reuses or adds a multi-select
     * fpy_file_type column, adds an entity-status column, and adds an invoice-type column under a
     * condition. Combo items are copied from eafc_volumefile_filter metadata with their zh_CN
     * captions.
     */
    public void filterContainerInit(FilterContainerInitEvent evt) {
        List<FilterColumn> commonColumns = evt.getCommonFilterColumns();
        evt.getSchemeFilterColumns();
        List<FilterColumn> fastFilterColumns = evt.getFastFilterColumns();
        FilterColumn fastColumn = fastFilterColumns.get(0);
        fastColumn.setCaption(new LocaleString("文档题名"));
        CommonFilterColumn fileTypeFilterColumn =  null;
        // An existing fpy_file_type column is reused so its current selection can be read.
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
        // The current file-type selection is read before the combo items are replaced.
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
            // The invoice-type column lists every bd_invoicetype row by name with its id as value.
            CommonBaseDataFilterColumn invoiceFilterColumn = new CommonBaseDataFilterColumn();
            invoiceFilterColumn.setCaption(new LocaleString("发票类型"));
            invoiceFilterColumn.setId("fpy_dy_invoicetype");
            invoiceFilterColumn.setFieldName("fpy_invoicetype");
            invoiceFilterColumn.setEntryEntity("bd_invoicetype");
            DynamicObjectCollection queryInvoiceType = QueryServiceHelper.query("bd_invoicetype", "id,name", new QFilter[0]);
            List<ComboItem> invoiceTypeComboItems = queryInvoiceType.stream().map(item -> new ComboItem(new LocaleString(item.getString("name")), item.getString("id"))).collect(Collectors.toList());
            invoiceFilterColumn.setMulti(true);
            invoiceFilterColumn.setComboItems(invoiceTypeComboItems);
            commonColumns.add(invoiceFilterColumn);
        }
    }

    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
        afterBindDataEvent.getSource();
    }

    /**
     * Converts search selections into exclusion lists and rebuilds the tree. Each list starts as
     * all options and the selected ones are removed, so it holds what was not chosen; an absent or
     * empty selection clears the list, meaning nothing is excluded. Example: file types A, B, C
     * with A selected leave fileTypeList = [B, C] by zh_CN caption.
     */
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
        // Entity statuses are compared by combo value, file types by zh_CN caption and invoice
        // types by id; at most 100 invoice type ids are loaded.
        entityStatusProp.getComboItems().stream().forEach(item -> fullEntityStatusTextList.add(item.getValue()));
        List<String> fullInvoiceTypeTextList = QueryServiceHelper.queryPrimaryKeys("bd_invoicetype", new QFilter[0], (String)null, 100).stream().map(item -> item.toString()).collect(Collectors.toList());
        if (entityStatusQfilter != null) {
            Object entityStatusVal = entityStatusQfilter.getValue();
            // A single selection arrives as one String, several as a List.
            if (entityStatusVal instanceof String) {
                entityStatusList.add((String)entityStatusVal);
            } else {
                entityStatusList.addAll((List)entityStatusVal);
            }

            if (!entityStatusList.isEmpty()) {
                List<String> tempList = fullEntityStatusTextList.stream().filter(entityStatusList::contains).collect(Collectors.toList());
                fullEntityStatusTextList.removeAll(tempList);
            } else {
                fullEntityStatusTextList.clear();
            }
        } else {
            fullEntityStatusTextList.clear();
        }
        if (invoiceTypeQfilter != null) {
            Object tmpVal = invoiceTypeQfilter.getValue();
            // Invoice type ids arrive as a Long or a List and are compared as strings.
            if (tmpVal instanceof Long) {
                invoiceTypeList.add(tmpVal.toString());
            } else {
                invoiceTypeList.addAll((Collection)((List)tmpVal).stream().map(Object::toString).collect(Collectors.toList()));
            }

            if (!invoiceTypeList.isEmpty()) {
                List<String> tempList = fullInvoiceTypeTextList.stream().filter(invoiceTypeList::contains).collect(Collectors.toList());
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
                List<String> tempList = fileTypeProp.getComboItems().stream().filter(item -> fileTypeList.contains(item.getValue())).map(item -> item.getName().getLocaleValue_zh_CN()).collect(Collectors.toList());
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
        // Fast filters are passed unchanged and matched against node captions by getIsTextCaption.
        filterDto.setFastFilter(fastQFilters);
        this.updateRoot(filterDto);
    }

    /**
     * Rebuilds the tree for a FilterDto. Collection data comes from the page cache when present,
     * so a search usually issues no archive query; otherwise it is loaded, checked and cached as
     * in showDetailTree.
     */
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

        // Deserializing from Base64 yields a fresh object graph on each call, so invoice removals
        // made by filterDtoList during one search do not carry into the next.
        ArcCollectionDataDto arcDataDto = this.getCacheArcCollectionDataDto();
        if (arcDataDto == null) {
            // 查询archive数据
            arcDataDto = BusRelationHelper.getArcCollectionDataBatchView(billIdList,businessType, false, true);
            if("DY".equalsIgnoreCase(businessType)){
                if (arcDataDto.getBillDtoList().isEmpty() ) {
                    String message = "所选数据不存在";
                    getView().showMessage(message);
                    getView().close();
                    return;
                }
            }else{
                if (arcDataDto.getVoucherDtoList().isEmpty() ) {
                    String message = "所选数据不存在";
                    getView().showMessage(message);
                    getView().close();
                    return;
                }
            }

            arcDataDto.loadData();
            putCacheArcCollectionDataDto( arcDataDto);
        }

        TreeView treeView = this.getControl(KEY_TREECONTROL);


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
        // The cover type is again taken from the first voucher, or the first bill when there are
        // none.
        String busNum = firstQueryObj.getString("eafc_business.number");

        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
        FileViewTreeEnum firstCoveEnum = FileViewTreeEnum.getByTableName(businessTypeDto.getFormId());
        List<String> showNodeIds = new ArrayList<>();

        // 按需过滤后的树root节点
        TreeNode rootNode = getTreeRoot(filterDto,showNodeIds, baseDtoList,firstCoveEnum, businessTypeDto);
        // Replaces all nodes; when the filtered root has children, the first is focused, cached as
        // focus, previewed by showFirstNode, and the new root is cached.
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeView.expand(rootNode.getId());

        if (rootNode.getChildren() != null && !rootNode.getChildren().isEmpty()) {
            TreeNode treeNode = rootNode.getChildren().get(0);
            this.expandAllNode(rootNode, treeView);
            treeView.focusNode(treeNode);
            getView().getPageCache().put(TREE_FOCUS_ID_CACHE, String.valueOf(treeNode.getId()));
            this.showFirstNode(treeNode);
            getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
        }
    }

    /**
     * Returns the deserialized snapshot; updateRoot treats a null result as a cache miss.
     */
    public ArcCollectionDataDto getCacheArcCollectionDataDto() {
        String base64 = getView().getPageCache().get(CACHE_ARC_COLLECT_DATA_JSON);
        return (ArcCollectionDataDto) SerializationUtils.deSerializeFromBase64(base64);
    }

    /**
     * Stores the DTO's own Base64 form under CACHE_ARC_COLLECT_DATA_JSON.
     */
    public void putCacheArcCollectionDataDto(ArcCollectionDataDto arcCollectionData) {
        String serialize = arcCollectionData.getCacheBase64();
        getView().getPageCache().put(CACHE_ARC_COLLECT_DATA_JSON, serialize);
    }

    /**
     * The row is found by seq, which is one-based, so rowIndex 0 matches seq 1. The twelve tax
     * file link fields preview their stored URL with no rotation; an empty URL does nothing.
     */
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

    /**
     * Search state passed through tree building. fileTypeList, entityStatusList and
     * invoiceTypeList hold excluded options as built by click(SearchClickEvent); a new instance
     * has an empty fileTypeList and null other lists, which exclude nothing.
     */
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

        /**
         * True when the category label is among the excluded file types; a null or empty list
         * excludes nothing.
         */
        public boolean isNotMakeFileShow( String businessType) {
            boolean flag = false;
            if (!flag && fileTypeList != null && !fileTypeList.isEmpty() && fileTypeList.contains(businessType)) {
                flag = true;
            }
            return flag;
        }

        /**
         * For voucher DTOs, removes from the voucher's invoices and from each of its bills'
         * invoices those whose invoice_type.id is excluded, editing the DTO's sets directly.
         */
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


        /**
         * Runs only when fast-text or status filters exist. Nodes down to level 5 are marked keep
         * or delete; every ancestor of a kept node is taken off the delete list, so a group
         * survives when any descendant matches, and the remaining ids are deleted from the root.
         */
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

        /**
         * A node is marked for deletion when a fast filter exists and its caption fails
         * getIsTextCaption, or when a status filter exists and getIsPaparCaption fails. Nodes
         * without data fail the status test, so group nodes then remain only as ancestors of kept
         * nodes.
         */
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

        /**
         * Passes when the node data's status is not among the excluded statuses; a node whose data
         * does not parse fails.
         */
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

        /**
         * Every fast filter must match: its value after the first '#' is split on the backspace
         * character, and one part contained in text is enough. Example: two filters with text
         * matching only the first give 1 against 2 and fail. Blank filter values are skipped yet
         * still counted in fastFilter.size().
         */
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
        // Reads the DTO cached by afterCreateNewData; a blank entry throws a KDBizException asking
        // to reopen the report.
        String businessDtoJson = getView().getPageCache().get(CACHE_BUSINESS_DTO);
        if (StringUtil.isBlank(businessDtoJson)) {
            throw new KDBizException("不存在分类dto,请重新进入报表");
        }
        return JSONObject.parseObject(businessDtoJson, BusinessTypeDto.class);
    }

    /**
     * Decides the 【纸】 mark. Without a label or source the result is entity status 2. Otherwise
     * enabled fpy_scan_label_conf rows for that source are flattened into entry maps and the
     * comma-separated label is matched by isLabelMatched; no rows or no entries give false
     * whatever the status. Each call queries the database.
     */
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
    /**
     * An entry is tried by scan number first: if the number is in the list, it decides alone and
     * matches only when fpy_label_name is "1"; only entries whose number is empty or not listed
     * are tried by scan name. Example: labels ["A","B"] and entry (number A, name B, label "0") is
     * skipped although B matches by name.
     */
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

    /**
     * Handles the preview control's imageIndex event with JSON {type: prev or next}. The cached
     * tree is flattened in pre-order to depth 5, root and groups included, and the current
     * position is the first node whose id is contained in the cached focus id. At either end the
     * position stays with a notice, yet the node is still refocused and reloaded; group nodes
     * reached this way stop in handleTreeNode at checkClickItem.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("imageIndex".equals(eventName)) {
            TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
            String focusId = getView().getPageCache().get(TREE_FOCUS_ID_CACHE);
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
                TreeView treeView = this.getControl(KEY_TREECONTROL);
                treeView.focusNode(treeNode);
                this.handleTreeNode(treeNode.getId());
            }
        }
    }

    /**
     * Pre-order walk: each node is added before its children, for levels 0 to maxLevel inclusive.
     */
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
