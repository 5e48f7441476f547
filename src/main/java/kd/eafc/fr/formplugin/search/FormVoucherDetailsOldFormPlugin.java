/*
 * Builds and runs an archive viewer that shows vouchers, bills, bank receipts, invoices, asset
 * cards and their files as one tree, previews the file behind a clicked node and fills detail
 * panels for its record. beforeBindData reads the voucherId list from the opener, loads the
 * records and builds the TreeNode hierarchy through the get* builders. It stores the serialized
 * root twice in the page cache: ROOT_NODE_KEY holds the tree as shown and ROOT_NODE_KEY_BACK holds
 * the full tree. Node clicks, printing and the detail operation read ROOT_NODE_KEY, while the
 * filter search starts from ROOT_NODE_KEY_BACK and writes the pruned result back to ROOT_NODE_KEY.
 * Each node id is a random prefix, an underscore and a suffix holding a file or record id, which
 * the click and print paths split off again. Layout toggles arm a one-second countdown whose end
 * clicks the focused node again to refresh the preview.
 */
package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant.EntityStatus;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.service.impl.FilePrintServiceImpl;
import kd.eafc.common.service.impl.WaterCallRecordServiceImpl;
import kd.eafc.common.util.BigDecimalUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The plugin is registered as its own listener for tree clicks and checks, countdown end, filter
 * container setup, filter search, data binding and entry hyperlinks. Button clicks, toolbar items,
 * operations and property changes reach it through the AbstractFormPlugin overrides. Every field
 * of the class is a static constant, so all state kept between requests lives in the page cache
 * under the keys declared below.
 */
public class FormVoucherDetailsOldFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener {

    /**
     * Shared logger. It traces resolved file paths before preview, the parent walk while checking
     * nodes, and bank receipt lookups that find nothing.
     */
    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);

    /**
     * Key of the select-all checkbox. beforePropertyChanged keeps it in step with the eight keys
     * from getStaticSelectList, and it is not part of that list.
     */
    private static final String SELECT_ALL = "eafc_select_0";
    /**
     * Control keys for the file tree, the two detail-panel toggle buttons, the filter-panel toggle
     * button, and the countdown that clicks the focused node again after a layout change.
     */
    private static final String KEY_TREECONTROL = "eafc_treeviewap";
    private static final String KEY_SHOW_DETAIL_BTN = "eafc_show_detail_btn";
    private static final String KEY_HIDE_DETAIL_BTN = "eafc_hide_detail_btn";
    private static final String KEY_SH_FILTER_BTN = "eafc_sh_filter_btn";
    private static final String EAFC_COUNTDOWNAP_AP = "eafc_countdownap";

    /**
     * Fixed node labels. The image group labels also act as markers: getImageFileTreeNode and
     * getImageInvoiceTreeNode compare a parent's text with BILLIMAGE or VOUCHERIMAGE to choose a
     * node type. That comparison matches only because the builders add the ' (n)' count to a
     * group's text after its children are created.
     */
    private static final String BUSICESSBILL = "业务单据";
    private static final String BILLINVOICE = "单据-发票";
    private static final String BILLAPPEND = "单据-附件";
    private static final String BILLIMAGE = "单据-影像";
    private static final String BANK = "凭证-回单";
    private static final String VOUCHERINVOICE = "凭证-发票";
    private static final String VOUCHERAPPEND = "凭证-附件";
    private static final String APPEND = "附件";
    private static final String VOUCHERIMAGE = "凭证-影像";
    private static final String ASSETSCARDOTHER = "固定资产卡片-附件";
    private static final String ASSETSCARDIMAGE = "固定资产卡片-影像";
    /**
     * Scan-type codes of image entry rows, following the 0/1/2 legend in getImageFileTreeNode.
     * IMAGE_ATTACH is also the eafc_filetype value that every entry-file filter here keeps.
     */
    private static final String IMAGE_COVER = "0";
    private static final String IMAGE_INVOICE = "1";
    private static final String IMAGE_ATTACH = "2";
    private static final String KEY_TOOLBARAP = "eafc_toolbarap";

    /**
     * Page-cache flag for the tree's multi-select mode, flipped by the eafc_bar_switch toolbar
     * item. An absent flag counts as single-select, which matches the setMulti(false) call made
     * while binding.
     */
    private static final String CACHE_TREEVIEW_MULTI = "CACHE_TREEVIEW_MULTI";

    /**
     * Page-cache flag flipped by the filter toggle button. 'true' means the last click hid the
     * filter panel.
     */
    private static final String IS_CACHE_SH_FILTER_AP_SHOW = "IS_CACHE_SH_FILTER_AP_SHOW";
    /**
     * Id of the tree node whose file was last previewed by a click. onCountDownEnd clicks it again
     * and falls back to the tree's focused node when it is absent.
     */
    private static final String TREE_FOCUS_ID_CACHE = "TREE_FOCUS_ID_CACHE";

    /**
     * Serialized root of the tree as currently displayed. It is replaced after each filter search,
     * so clicks, printing and the detail operation resolve nodes against what the user sees.
     */
    private static final String ROOT_NODE_KEY = "eafc_voucher_view_root_node_key";
    /**
     * Serialized root of the full tree built during binding. Nothing here writes it again, so
     * every filter search and the parent walk in treeNodeCheck start from all nodes.
     */
    private static final String ROOT_NODE_KEY_BACK = "eafc_voucher_view_root_node_key_back";
    /**
     * File-source codes that mark a file or invoice as coming from image capture. The builders use
     * contains/in and their negated forms to separate such files from ordinary attachments and
     * invoices.
     */
    private static final List<String> imageSysList = Arrays.asList(IMAGE_INVOICE, IMAGE_ATTACH);

    /**
     * Key of the optional filter container. Its search conditions prune the tree in
     * click(SearchClickEvent).
     */
    private static final String FILTERCONTAINERAP = "fpy_filtercontainerap";


    /**
     * The tree, toolbar and three buttons are used without null checks, so the form layout must
     * contain them. The filter container and the entry grid are wired only when they are present.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        Toolbar toolbar = this.getView().getControl(KEY_TOOLBARAP);
        Button showDetailBtn = this.getView().getControl(KEY_SHOW_DETAIL_BTN);
        Button hideDetailBtn = this.getView().getControl(KEY_HIDE_DETAIL_BTN);
        Button shFilterBtn = this.getView().getControl(KEY_SH_FILTER_BTN);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);
        toolbar.addItemClickListener(this);
        showDetailBtn.addClickListener(this);
        hideDetailBtn.addClickListener(this);
        shFilterBtn.addClickListener(this);
        FilterContainer filterContainerap = this.getControl(FILTERCONTAINERAP);
        if (filterContainerap != null) {
            filterContainerap.addAfterSearchClickListener(this);
        }
        // Hyperlinks in this card entry lead to the tax file links that hyperLinkClick previews.
        EntryGrid entryGrid = this.getControl("eafc_eafc_entryentity");
        if (null != entryGrid){
            entryGrid.addHyperClickListener(this);
        }
    }

    /**
     * Keys of the eight option checkboxes governed by SELECT_ALL. Each call returns a fresh list.
     */
    public List<String> getStaticSelectList() {
        return Arrays.asList(new String[]{"eafc_select_1", "eafc_select_2", "eafc_select_3", "eafc_select_4", "eafc_select_5", "eafc_select_6", "eafc_select_7", "eafc_select_8"});
    }

    /**
     * Handles the two detail toggles and the filter toggle. Each branch arms the countdown for one
     * second. When it ends, onCountDownEnd clicks the focused node again, so the preview and
     * detail panels are redrawn after the split panel collapses or the filter panel changes
     * visibility.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Show and hide work as a pair. Expanding eafc_splitpanelap4 hides the show button and
        // reveals the hide button, and collapsing it does the reverse, so after either click
        // exactly one of the two buttons is visible.
        if (KEY_SHOW_DETAIL_BTN.equals(key) || KEY_HIDE_DETAIL_BTN.equals(key)) {
            SplitContainer splitConr = this.getView().getControl("eafc_splitcontainerap1");
            CountDown countDown = this.getControl(EAFC_COUNTDOWNAP_AP);
            if (KEY_SHOW_DETAIL_BTN.equals(key)) {
                splitConr.setCollapse("eafc_splitpanelap4", false);
                this.getView().setVisible(false, new String[]{KEY_SHOW_DETAIL_BTN});
                this.getView().setVisible(true, new String[]{KEY_HIDE_DETAIL_BTN});
            } else {
                splitConr.setCollapse("eafc_splitpanelap4", true);
                this.getView().setVisible(true, new String[]{KEY_SHOW_DETAIL_BTN});
                this.getView().setVisible(false, new String[]{KEY_HIDE_DETAIL_BTN});
            }
            countDown.setDuration(1);
        } else if (KEY_SH_FILTER_BTN.equals(key)) {
            CountDown countDown = this.getControl(EAFC_COUNTDOWNAP_AP);
            String isShow = this.getView().getPageCache().get(IS_CACHE_SH_FILTER_AP_SHOW);
            String ret = null;
            // A blank or 'false' flag counts as shown. Trace: on the first click nothing is
            // cached, so eafc_flexpanelap8 is hidden and 'true' is stored; the next click finds
            // 'true', shows the panel again and stores 'false'.
            if (StringUtil.isBlank(isShow) || Boolean.FALSE.toString().equals(isShow)) {
                ret = Boolean.TRUE.toString();
                this.getView().setVisible(false, new String[]{"eafc_flexpanelap8"});
            } else {
                ret = Boolean.FALSE.toString();
                this.getView().setVisible(true, new String[]{"eafc_flexpanelap8"});
            }
            this.getView().getPageCache().put(IS_CACHE_SH_FILTER_AP_SHOW, ret);
            countDown.setDuration(1);
        }

    }

    /**
     * Reacts to completed operations. Export opens a modal export form, viewupper and viewdown
     * open the related record that showRelation found, and viewvoucherdetail lists the record
     * behind the focused cover node.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        String focusNodeId;
        TreeNode treeNode;
        VoucherTreeNodeDto data;
        String formId;
        switch (opKey) {
            // The export form's result is checked in closedCallBack under the action id
            // 'showExportMessage'.
            case "exportfilezip":
                FormShowParameter formShowParam = new FormShowParameter();
                formShowParam.setFormId("eafc_view_export");
                formShowParam.getOpenStyle().setShowType(ShowType.Modal);
                formShowParam.setCloseCallBack(new CloseCallBack(this, "showExportMessage"));
                this.getView().showForm(formShowParam);
                break;
            case "viewupper":
                // eafc_upper_fid and eafc_down_fid are filled by showRelation. The value read here
                // is whatever the model holds for the current record.
                Object eafcUpperFid = this.getModel().getValue("eafc_upper_fid");
                viewRelation(eafcUpperFid);
                break;
            case "viewdown":
                Object eafcDownFid = this.getModel().getValue("eafc_down_fid");
                viewRelation(eafcDownFid);
                break;
            case "viewvoucherdetail":
                //查看明细
                TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
                // The focused node is looked up in the displayed tree (ROOT_NODE_KEY), not the
                // full copy. If the focused id is not found there, the tip about single-select
                // mode is shown.
                focusNodeId = treeView.getTreeState().getFocusNodeId();
                TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
                treeNode = rootNode.getTreeNode(focusNodeId, 5);
                // 当前选中的数据节点树
                if (null == treeNode) {
                    this.getView().showTipNotification("暂时仅支持在单选模式下选中具体的凭证封面查看明细");
                    return;
                }
                // Only cover and ledger nodes open a list: VOUCHER_COVER maps to
                // eafc_voucher_items_view and LEDGE to eafc_ledger_items. Any other node type,
                // including file leaves, stops with an error notification.
                String type = treeNode.getType();
                data = VoucherTreeNodeDto.parse(treeNode.getData());
                if (FileViewTreeEnum.VOUCHER_COVER.getType().equals(type)) {
                    formId = "eafc_voucher_items_view";
                } else if (FileViewTreeEnum.LEDGE.getType().equals(type)) {
                    formId = "eafc_ledger_items";
                } else {
                    this.getView().showErrorNotification("未选择数据查看，请联系管理员");
                    return;
                }
                // Cover nodes carry a VoucherTreeNodeDto whose pkId is the record id set in
                // beforeBindData. That id is read as text, parsed to Long, and used as the list's
                // only id filter, shown in a 1200 by 800 modal.
                if (null == data) {
                    this.getView().showErrorNotification("请在左侧树中选择具体凭证封面，再查看明细");
                    return;
                } else {
                    ListShowParameter bsp = new ListShowParameter();
                    bsp.setFormId("bos_list");
                    bsp.setBillFormId(formId);
                    bsp.getOpenStyle().setShowType(ShowType.Modal);
                    List<QFilter> filters = new ArrayList<>();
                    filters.add(new QFilter("id", "=", Long.valueOf(String.valueOf(data.getPkId()))));
                    bsp.setListFilterParameter(new ListFilterParameter(filters, "id"));
                    StyleCss styleCss = new StyleCss();
                    styleCss.setHeight("800");
                    styleCss.setWidth("1200");
                    bsp.getOpenStyle().setInlineStyleCss(styleCss);
                    this.getView().showForm(bsp);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only a 'success' result from the export form, whose action id is matched case-insensitively,
     * produces the confirmation. Closing the form any other way shows nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("showExportMessage".equalsIgnoreCase(e.getActionId()) && "success".equals(e.getReturnData())) {
            this.getView().showSuccessNotification("下载任务创建成功，用户可进入档案管理-下载管理下可查看");
        }
    }

    /**
     * Opens another instance of the details form in a new main tab. It passes a one-element
     * voucherId list in the shape beforeBindData reads, so the related record gets a tree of its
     * own.
     */
    private void viewRelation(Object fid) {
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("eafc_voucher_details");
        formShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParam.setCustomParam("voucherId", Arrays.asList(fid));
        this.getView().showForm(formShowParam);
    }

    /**
     * Previews the file behind a clicked node and refreshes the detail panel. The id suffix after
     * the random prefix names the file to show, while the node's VoucherTreeNodeDto names the
     * record whose details are shown. For a voucher cover, the suffix is its first entry file id
     * and the dto holds the voucher id.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {// 树控件节点点击事件
        String primaKeyStr = String.valueOf(evt.getNodeId());
        // Strips the prefix made by createNodeId, so 'ab…ef_1234' becomes '1234'. Group ids such
        // as '1234bank' contain no underscore; indexOf then returns -1, the whole id is kept, and
        // checkClickItem rejects it.
        primaKeyStr=primaKeyStr.substring(primaKeyStr.indexOf("_")+1);
        // An id that ends in the underscore leaves an empty suffix and stops here with an error
        // notification.
        if (StringUtils.isBlank(primaKeyStr)) {
            this.getView().showErrorNotification("没有找到对应预览的文件！");
            return;
        }
        if (evt.getNodeId() == null) {
            return;
        }
        // 获取树节点信息
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
        TreeNode treeNode = rootNode.getTreeNode(evt.getNodeId().toString(), 5);
        // 当前选中的数据节点树
        String type = treeNode.getType();
        FileViewTreeEnum enumByType = FileViewTreeEnum.getEnumByType(type);
        // Only nodes whose suffix is a file or record id get past this check. Their id is cached
        // so the countdown can click the same node again.
        if (checkClickItem(primaKeyStr)) {
            this.getView().getPageCache().put(TREE_FOCUS_ID_CACHE, String.valueOf(evt.getNodeId()));
            VoucherTreeNodeDto nodeDto = VoucherTreeNodeDto.parse(treeNode.getData());
            // Both values go through Long.valueOf, so a non-numeric suffix or pkId throws
            // NumberFormatException.
            Long businessId =  Long.valueOf(String.valueOf(nodeDto.getPkId()));
            Long primaKey = Long.valueOf(primaKeyStr);
            String fileUrl = "";
            // Invoice leaves point at eafc_invoice rows, with the node suffix as the invoice id.
            // download_url is used, with snapshot_url passed as the fallback to
            // StringUtil.defaultIfEmpty.
            if (treeNode.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType()) || treeNode.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType()) || treeNode.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())) {
                DynamicObject fileObject = BusinessDataServiceHelper.loadSingle(primaKey, "eafc_invoice");
                fileUrl = StringUtil.defaultIfEmpty(fileObject.getString("download_url"), fileObject.getString("snapshot_url"));
            } else {
                // Every other accepted node is an entry row of eafc_base_bill. The owning bill is
                // found by the entry id, the entry collection is searched for the row with that
                // id, and that row's eafc_fileurl is used.
                QFilter qFilter = new QFilter("eafc_entryfile.id", "=", primaKey);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "id,eafc_entryfile.eafc_fileurl", qFilter.toArray());
                if (null == dynamicObject) {
                    this.getView().showErrorNotification("预览文件在base表中不存在！");
                    return;
                } else {
                    DynamicObjectCollection eafcEntryfile = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                    if (CollectionUtils.isEmpty(eafcEntryfile)) {
                        fileUrl = "";
                    } else {
                        List<DynamicObject> filePkIds = eafcEntryfile.stream().filter(file -> primaKey.equals(file.getLong("id"))).collect(Collectors.toList());
                        DynamicObject fileObject = filePkIds.get(0);//只取一个文件id
                        fileUrl = fileObject.getString("eafc_fileurl");
                    }
                }
            }
            // An empty URL stops here with an error before any preview call. It can come from an
            // invoice with both URLs blank or from a bill without entry rows.
            if (StringUtils.isEmpty(fileUrl)) {
                this.getView().showErrorNotification("预览文件不存在！");
                return;
            }
            // The stored URL is mapped to a real file-service path, and the extension after its
            // last dot picks the preview mode. For example, '…/scan.JPG' gives 'JPG', which is
            // shown as an image because showImage compares case-insensitively.
            String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
            logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
            showImage(realPath, StringUtils.substringAfterLast(realPath, "."));
            // The node type found above decides which detail panel showDefaultBusiness fills for
            // businessId.
            showDefaultBusiness(businessId,enumByType);
        }
    }

    /**
     * Makes every ancestor of a checked node appear checked. For each checked node it follows
     * parentid upward through the full tree from ROOT_NODE_KEY_BACK until it reaches a blank
     * parent id. Only the root has one, because it is created with an empty parent. Checking a
     * file under a cover's attachment group therefore adds the group, the cover and the root.
     * Ancestors are checked without their children, so siblings keep their own state. An ancestor
     * shared by several checked nodes is collected once for each of them.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        //处理父子联动
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE_KEY_BACK), TreeNode.class);
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        // 获取已勾选的节点信息
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        List<TreeNode> parentNodes = new ArrayList<>();
        for (Map<String, Object> checkedNode : checkedNodes) {
            String parentNodeId = String.valueOf(checkedNode.get("parentid"));
            while (StringUtils.isNotBlank(parentNodeId)) {
                TreeNode treeNode = rootNode.getTreeNode(parentNodeId, 5);
                logger.info("勾选父节点->{}", parentNodeId);
                logger.info("勾选父节点->{}", treeNode);
                parentNodes.add(treeNode);
                parentNodeId = treeNode.getParentid();
            }
        }
        treeView.checkNodesWithoutChild(parentNodes);
    }

    /**
     * Separates leaves that can be previewed or printed from structural nodes. It receives the id
     * suffix and rejects null and any suffix ending in one of six group markers, such as 'root',
     * '1234bank', '1234voucherInvoice', '1234billAppend' or '1234voucherImage'. A numeric suffix
     * such as '1234' passes. Cover nodes pass as well, since their suffix is their first entry
     * file id. The endings are matched case-sensitively, so group ids must keep them exactly.
     */
    private boolean checkClickItem(String nodeId) {
        boolean istrue = true;
        if (null != nodeId) {
            if (nodeId.endsWith("bill")) {
                istrue = false;
            }
            if (nodeId.endsWith("Invoice")) {
                istrue = false;
            }
            if (nodeId.endsWith("bank")) {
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
        } else {
            istrue = false;
        }
        return istrue;
    }

    /**
     * Toolbar handler. eafc_bar_print prints the checked or focused files, and eafc_bar_switch
     * flips the tree between single-select and multi-select.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("eafc_bar_export".equals(key)) {
        } else if ("eafc_bar_print".equals(key)) {
            //打印文件pdf
            printFiles();
        } else if ("eafc_bar_switch".equals(key)) {
            String cacheMulti = this.getView().getPageCache().get(CACHE_TREEVIEW_MULTI);
            TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
            // Only the literal 'true' means multi-select is on, so the first click with nothing
            // cached turns multi-select on.
            if (Boolean.TRUE.toString().equals(cacheMulti)) {
                treeView.setMulti(false);
                this.getView().getPageCache().put(CACHE_TREEVIEW_MULTI, Boolean.FALSE.toString());
            } else {
                treeView.setMulti(true);
                this.getView().getPageCache().put(CACHE_TREEVIEW_MULTI, Boolean.TRUE.toString());
            }
        }
    }

    /**
     * Turns the checked nodes, or the focused node when nothing is checked, into FileDto entries
     * and asks FilePrintServiceImpl for PDFs, then opens each returned URL. Nodes are resolved in
     * the displayed tree to depth 8 through TreeNodeUtil, and structural nodes are skipped through
     * checkClickItem.
     */
    private void printFiles() {
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<Map<String, Object>> checkedNodes = treeState.getCheckedNodes();
        List<Map<String, Object>> selectedNodes = treeState.getSelectedNodes();
        String selectedNodeId = treeState.getSelectedNodeId();
        //获取当前勾选的树的单据id（影像、发票、附件）
        List<String> checkedNodeIds = treeState.getCheckedNodeIds();
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
        // When nothing is checked, the focused node is added to the list taken from the tree
        // state. A blank focus leaves the list empty, and the service then receives no files.
        if (checkedNodeIds.isEmpty()) {
            String focusNodeId = treeState.getFocusNodeId();
            if (StringUtil.isNotBlank(focusNodeId)) {
                checkedNodeIds.add(focusNodeId);
            }
        }
        List<TreeNode> treeNodes = TreeNodeUtil.getTreeNodeListByIds(rootNode, checkedNodeIds, 8);
        List<String> pkIds = new ArrayList<>();
        //发票pk
        List<Long> invoiceIds = new ArrayList<>();
        //附件pk
        List<Long> baseEntryIds = new ArrayList<>();
        List<FilePrintServiceImpl.FileDto> fileDtoList = new ArrayList<>();
        for (TreeNode treeNode : treeNodes) {
            String type = treeNode.getType();
            FileViewTreeEnum enumByType = FileViewTreeEnum.getEnumByType(type);
            String primaKeyStr = treeNode.getId();
            primaKeyStr = primaKeyStr.substring(primaKeyStr.indexOf("_") + 1);
            // Invoice-type leaves go to the service as eafc_invoice ids. Every other accepted
            // node, covers included, is sent as an eafc_base_bill pk taken from its node suffix,
            // which for these nodes is an entry file id.
            if (checkClickItem(primaKeyStr)) {
                Long primaKey = Long.valueOf(primaKeyStr);
                DynamicObject fileObject = null;
                FilePrintServiceImpl.FileDto fileDto = new FilePrintServiceImpl.FileDto();
                if (treeNode.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType()) || treeNode.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType()) || treeNode.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())) {
                    invoiceIds.add(primaKey);
                    fileDto.setPk(primaKey);
                    fileDto.setFormId("eafc_invoice");
                } else {
                    baseEntryIds.add(primaKey);
                    fileDto.setPk(primaKey);
                    fileDto.setFormId("eafc_base_bill");
                }
                fileDtoList.add(fileDto);
            }
        }
        // The print service is created for the organization and user of the current request.
        RequestContext context = RequestContext.get();
        long orgId = context.getOrgId();
        long userId = context.getCurrUserId();
        FilePrintServiceImpl printService = new FilePrintServiceImpl(orgId, userId);
        try {
            List<String> cachePdfList = printService.printFileToPdf(fileDtoList);
            // A null result and an IOException both become a KDBizException. Both happen before
            // the loop, so in either case no URL has been opened.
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
     * Attaches the countdown whose end clicks the focused node again. It also points the optional
     * filter container at eafc_volumefile_filter, whose combo properties filterContainerInit and
     * the search handler read, and turns off scheme sharing.
     */
    @Override
    public void initialize() {
        super.initialize();
        CountDown countDown = this.getControl(EAFC_COUNTDOWNAP_AP);
        //初始化倒计时
        countDown.addCountDownListener(this);
        FilterContainer filterContainer = this.getControl(FILTERCONTAINERAP);
        if (filterContainer != null) {
            filterContainer.setBillFormId("eafc_volumefile_filter");
            filterContainer.setNeedShareScheme(false);
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    /**
     * Starts with only the 'show detail' toggle visible and eafc_flexpanelap12 hidden. click
     * switches the toggle buttons from this state.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{KEY_HIDE_DETAIL_BTN, "eafc_flexpanelap12"});
    }

    /**
     * Builds the whole tree before the form is first bound. The records named by voucherId are
     * loaded, and the first one decides the cover kind for all of them. Each record becomes a
     * cover under one root, with children built by the matching get* method. The root is then
     * added, revealed, previewed and cached. Missing data shows a message and closes the form
     * before anything is cached.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //根据ids获取档案信息 获取树
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter must be a list. Duplicates are removed by comparing the raw values before
        // each one is parsed from its text with Long.valueOf, so [5, 5, 6] gives [5, 6].
        List<Object> customParams = (List) formShowParameter.getCustomParam("voucherId");

        List<Long> customParam = customParams.stream().distinct().map(paramValue -> Long.valueOf(paramValue.toString())).collect(Collectors.toList());
        List<DynamicObject> billsupply = null;
        // sourceType 3 means the ids are invoice ids loaded from eafc_invoice; otherwise they are
        // eafc_base_bill ids. Ids without a record are dropped, and the view closes only when none
        // remain.
        Object sourceType = formShowParameter.getCustomParam("sourceType");
        if (null != sourceType && "3".equals(String.valueOf(sourceType))) {
            billsupply = customParam.stream().map(voucherId -> BusinessDataServiceHelper.loadSingle(voucherId, "eafc_invoice")).filter(Objects::nonNull).collect(Collectors.toList());
        } else {
            billsupply = customParam.stream().map(voucherId -> BusinessDataServiceHelper.loadSingle(voucherId, "eafc_base_bill")).filter(Objects::nonNull).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(billsupply)) {// 凭证、单据、回单都不存在
            String message = "所选数据不存在";
            this.getView().showMessage(message);
            this.getView().close();
            return;
        }
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        String rootId = this.createNodeId("root");
        List<String> showNodeIds = new ArrayList<>();
        showNodeIds.add(rootId);
        // The first record's eafc_business reference supplies the table name that picks
        // firstCoveEnum, and every later record is drawn and typed as that kind. If the first
        // record has no such reference, the view closes.
        DynamicObject firstDynamicObject = billsupply.get(0);
        if (null == firstDynamicObject.get("eafc_business")) {
            String message = "所选凭证" + firstDynamicObject.getString("eafc_file_sign") + firstDynamicObject.getString("eafc_file_code") + "数据异常，请联系管理员";
            this.getView().showMessage(message);
            this.getView().close();
            return;
        }
        DynamicObject obj = (DynamicObject) firstDynamicObject.get("eafc_business");
        FileViewTreeEnum firstCoveEnum = FileViewTreeEnum.getByTableName(obj.getString("eafc_billid"));
        // The root label is the kind's name followed by the record count, so three records give
        // the name plus ' (3)'.
        TreeNode root = new TreeNode("", rootId, firstCoveEnum.getName() + String.format(" (%s)", billsupply.size()));
        for (int i = 0; i < billsupply.size(); i++) {
            DynamicObject dynamicObject = billsupply.get(i);
            TreeNode cover = null;
            DynamicObjectCollection entryFileDyObjs = null;
            // Records that are not invoices must have at least one entry file, because covers take
            // their node id from the first one. A single record without files closes the whole
            // view.
            if (!"eafc_invoice".equals(obj.getString("eafc_billid"))) {
                entryFileDyObjs = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                if (CollectionUtils.isEmpty(entryFileDyObjs)) {// 没有文件
                    String message = "所选条目" + dynamicObject.getString("eafc_file_sign") + dynamicObject.getString("eafc_file_code") + "没有文件";
                    this.getView().showMessage(message);
                    this.getView().close();
                    return;
                }
            }
            if (null != entryFileDyObjs) {
                // Voucher covers are labelled with sign and code joined by '_', and %S upper-cases
                // the sign, so 'ab' and '001' give 'AB_001'. A relation marker is added when
                // eafc_bill_relation names the record on either side. The raw first file id, not
                // the prefixed node id, becomes the stem of the group ids built in getVoucherTree.
                if (FileViewTreeEnum.VOUCHER_COVER == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String text = String.format("%S_%s", dynamicObject.getString("eafc_file_sign"), dynamicObject.getString("eafc_file_code"));
                    DynamicObject relation = getRelation(dynamicObject.getPkValue());
                    if (null != relation) {
                        text = text + " 【关联】";
                    }
                    String nodeId = this.createNodeId(filePkId);
                    cover = new TreeNode(root.getId(), nodeId, text);
                    root.addChild(cover);
                    getVoucherTree(dynamicObject, cover, filePkId, showNodeIds);
                } else if (FileViewTreeEnum.BILL_COVER == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    // Bill covers take their name and number from the eafc_bill record with the
                    // same primary key. They pass the prefixed node id as the stem of their group
                    // ids.
                    DynamicObject billFileListObj = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "eafc_bill");
                    String text = String.format("%S_%s", billFileListObj.getString("eafc_billname"), billFileListObj.getString("eafc_billno"));
                    DynamicObject relation = getRelation(dynamicObject.getPkValue());
                    if (null != relation) {
                        text = text + " 【关联】";
                    }
                    String nodeId = this.createNodeId(filePkId);
                    cover = new TreeNode(root.getId(), nodeId, text);
                    root.addChild(cover);
                    getBillTree(dynamicObject, cover, nodeId, showNodeIds);
                } else if (FileViewTreeEnum.ROOT_BANK == firstCoveEnum) {
                    // Bank receipts are flat: getBnakTree appends one node per record directly
                    // under the root, so the newest root child is this record's cover. i numbers
                    // its label.
                    getBnakTree(dynamicObject, root, showNodeIds, i);
                    // 取本次新加入的回单节点
                    cover = root.getChildren().get(root.getChildren().size() - 1);
                } else if (FileViewTreeEnum.ASSETSCARD == firstCoveEnum) {
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String nodeId = this.createNodeId(filePkId);
                    String text = String.format("%S_%s", dynamicObject.getString("eafc_file_sign"), dynamicObject.getString("eafc_file_code"));
                    cover = new TreeNode(root.getId(), nodeId, text);
                    showNodeIds.add(nodeId);
                    root.addChild(cover);
                    getAssetsCardTree(dynamicObject, cover, nodeId, showNodeIds);
                } else {//附件
                    String filePkId = entryFileDyObjs.get(0).getString("id");
                    String nodeId = this.createNodeId(filePkId);
                    String text = String.format("%S_%s", dynamicObject.getString("eafc_file_sign"), dynamicObject.getString("eafc_file_code"));
                    cover = new TreeNode(root.getId(), nodeId, text);
                    showNodeIds.add(nodeId);
                    List<TreeNode> appendList = new ArrayList<>();
                    getVoucherAppend(dynamicObject, appendList, cover);
                    root.addChild(cover);
                    if (appendList.size() > 0) {
                        cover.addChildren(appendList);
                        for (TreeNode treeNode : appendList) {
                            treeNode.setType(FileViewTreeEnum.OTHER.getType());
                            showNodeIds.add(treeNode.getId());
                        }
                    }
                }
            }
            // For invoice records entryFileDyObjs stays null, so the block above is skipped and
            // only this branch adds a node, again as the root's last child.
            if (FileViewTreeEnum.ROOT_INVOICE == firstCoveEnum) {
                getInvoiceTree(dynamicObject, root, showNodeIds);
                // 取本次新加入的发票节点
                cover = root.getChildren().get(root.getChildren().size() - 1);
            }
            // Every cover gets the kind's type and a dto whose pkId is the record id;
            // viewvoucherdetail, showFirstNode and treeNodeClick read that dto. For bank and
            // invoice covers, it replaces the dto that getBnakTree or getInvoiceTree set. Only the
            // first cover is focused, and later ones are collapsed.
            if (null != cover) {
                cover.setType(firstCoveEnum.getType());
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(dynamicObject.getString("id"), null, "beforeBindData");
                cover.setData(dto);
                if (i > 0) {
                    treeView.collapse(cover.getId());
                } else {
                    treeView.focusNode(cover);
                }
            }
        }
        // The filter panel, its toggle and the export item apply to voucher trees only and are
        // hidden for every other kind.
        if (firstCoveEnum != FileViewTreeEnum.VOUCHER_COVER) {
            this.getView().setVisible(false, new String[]{"eafc_flexpanelap8", KEY_SH_FILTER_BTN});
            this.getView().setVisible(false, new String[]{"eafc_bar_export"});
        }
        // 填充树节点
        treeView.addNode(root);
        for (int i = 0; i < showNodeIds.size(); i++) {
            treeView.showNode(showNodeIds.get(i));
        }
        treeView.setMulti(false);
        treeView.setRootVisible(true);
        treeView.setDraggable(true);
        treeView.setDroppable(true);
        //加载默认第一个文件
        this.showDefaultFile(firstDynamicObject);
        this.showDefaultBusiness(firstDynamicObject.getPkValue(), firstCoveEnum);
        // Both keys receive the same JSON here. Only ROOT_NODE_KEY changes later, when a filter
        // search prunes the tree.
        this.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(root));
        this.getView().getPageCache().put(ROOT_NODE_KEY_BACK, SerializationUtils.toJsonString(root));
    }

    /**
     * Adds an attachment group and an image group under an asset card cover. Each group is
     * attached only when it has children, and its label then gains the count, so two attachments
     * give the label plus ' (2)'. Attachments are typed ASSETSCARD_OTHER. Image leaves keep the
     * type OTHER from getImageFileTreeNode, because this group's text matches neither image label.
     */
    private void getAssetsCardTree(DynamicObject dynamicObject, TreeNode cover, String nodeId, List<String> showNodeIds) {
        // 附件
        TreeNode append = new TreeNode(cover.getId(), nodeId + "assetsCardAppend", ASSETSCARDOTHER);
        List<TreeNode> appendList = new ArrayList<>();
        getVoucherAppend(dynamicObject, appendList, append);
        if (appendList.size() > 0) {
            cover.addChild(append);
            append.addChildren(appendList);
            append.setText(ASSETSCARDOTHER + " (" + appendList.size() + ")");
            for (TreeNode treeNode : appendList) {
                treeNode.setType(FileViewTreeEnum.ASSETSCARD_OTHER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        // 影像
        TreeNode image = new TreeNode(cover.getId(), nodeId + "assetsCardImage", ASSETSCARDIMAGE);
        List<TreeNode> imageList = new ArrayList<>();
        getAssetsCardImageInfo(dynamicObject, imageList, image);
        if (imageList.size() > 0) {
            cover.addChild(image);
            image.addChildren(imageList);
            image.setText(ASSETSCARDIMAGE + " (" + imageList.size() + ")");
            for (TreeNode treeNode : imageList) {
                showNodeIds.add(treeNode.getId());
            }
        }
    }

    /**
     * Keeps image rows, meaning file type 2 with a file source in imageSysList. They are sorted by
     * scan type, then by eafc_file_order, with null scan types first. Scan types '0', '1' and '2'
     * therefore list covers, then invoices, then attachments, each by order number. Nothing is
     * added when no row qualifies.
     */
    private void getAssetsCardImageInfo(DynamicObject assetsCard, List<TreeNode> assetsCardImageList, TreeNode assetsCardImage) {
        List<DynamicObject> collectList = assetsCard.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> IMAGE_ATTACH.equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .sorted(Comparator.<DynamicObject, String>comparing(dynamicObject -> dynamicObject.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(dynamicObject -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collectList)) {
            return;
        }
        getImageFileTreeNode(assetsCard, collectList, assetsCardImage, assetsCardImageList);
    }

    /**
     * Adds one node for an invoice record directly under the root. The label is the upper-cased
     * type name and number, with a paper marker when eafc_entity_status is 2 and an image prefix
     * when the file source is '1' or '2'. For example, type 'vat', number '88' and status 2 give
     * 'VAT_88' plus the marker. A blank number replaces the whole label. The dto records status
     * and invoice type id for the filter search.
     */
    private void getInvoiceTree(DynamicObject voucherInvoiceFileListObj, TreeNode root, List<String> showNodeIds) {
        if (null != voucherInvoiceFileListObj) {
            int eafcEntityStatus = voucherInvoiceFileListObj.getInt("eafc_entity_status");
            String text = "未知发票";
            String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");
            DynamicObject invoiceType = voucherInvoiceFileListObj.getDynamicObject("invoice_type");
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(voucherInvoiceFileListObj.getString("id"), null, "getInvoiceTree");
            if (2 == eafcEntityStatus) {
                text = String.format("%S_%s 【纸】", invoiceType.getString("name"), invoiceNo);
                dto.setEntityStatus(EntityStatus.VAR_2.getValue());
            } else {
                text = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                dto.setEntityStatus(EntityStatus.VAR_1.getValue());
            }
            String fileSource = voucherInvoiceFileListObj.getString("eafc_file_source");
            if (fileSource != null && (fileSource.equals(IMAGE_INVOICE) || fileSource.equals(IMAGE_ATTACH))) {
                text = String.format("【影】%s", text);
            }
            TreeNode voucherinvoiceNode;
            if (StringUtils.isEmpty(invoiceNo)) {
                voucherinvoiceNode = new TreeNode(root.getId(), this.createNodeId(voucherInvoiceFileListObj.getString("id")), "未知发票号");
            } else {
                voucherinvoiceNode = new TreeNode(root.getId(), this.createNodeId(voucherInvoiceFileListObj.getString("id")), text);
            }
            dto.setInvoiceType(invoiceType.getString("id"));
            voucherinvoiceNode.setData(dto);
            voucherinvoiceNode.setType(FileViewTreeEnum.ROOT_INVOICE.getType());
            root.addChild(voucherinvoiceNode);
            showNodeIds.add(voucherinvoiceNode.getId());
        }
    }

    /**
     * Adds one node for a bank receipt record under the root. It is labelled sign_code_index with
     * the sign upper-cased, plus a paper marker for status 2, so the second record with sign 'hd'
     * and code '7' gets 'HD_7_1'. Its id suffix is the first entry file id, so clicking the node
     * previews that file.
     */
    private void getBnakTree(DynamicObject billFileListObj, TreeNode root, List<String> showNodeIds, int i) {
        if (null != billFileListObj) {
            int eafcEntityStatus = billFileListObj.getInt("eafc_entity_status");
            String fileSign = billFileListObj.getString("eafc_file_sign");
            String fileCode = billFileListObj.getString("eafc_file_code");
            String text = "未知回单";
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billFileListObj.getString("id"), null, "getBnakTree");
            if (2 == eafcEntityStatus) {
                text = String.format("%S_%s_%s 【纸】", fileSign, fileCode, i);
                dto.setEntityStatus(EntityStatus.VAR_2.getValue());
            } else {
                text = String.format("%S_%s_%s", fileSign, fileCode, i);
                dto.setEntityStatus(EntityStatus.VAR_1.getValue());
            }
            DynamicObjectCollection entryFileDyObjs = billFileListObj.getDynamicObjectCollection("eafc_entryfile");
            String entryFileId = entryFileDyObjs.get(0).getString("id");
            TreeNode bankNode = new TreeNode(root.getId(), this.createNodeId(entryFileId), text);
            bankNode.setType(FileViewTreeEnum.ROOT_BANK.getType());
            bankNode.setData(dto);
            root.addChild(bankNode);
            showNodeIds.add(bankNode.getId());
        }
    }

    /**
     * Returns one eafc_bill_relation row naming the record as either child or parent. Callers only
     * test the result for null to decide on the relation marker.
     */
    private DynamicObject getRelation(Object pkValue) {
        QFilter query = new QFilter("eafc_billid", "=", pkValue).or(new QFilter("eafc_upper_billid", "=", pkValue));
        return BusinessDataServiceHelper.loadSingle("eafc_bill_relation", "fid", query.toArray());
    }

    /**
     * Builds attachment, invoice and image groups for a bill cover from the seven-argument
     * getbillinfo. Group ids are treeId plus a suffix ending in 'Append', 'Invoice' or 'Image',
     * which keeps them out of preview and print. Each group is attached only when it has entries,
     * with the count added to its label. Attachment and invoice leaves are retyped here, while
     * image leaves keep the types set when they were built.
     */
    private void getBillTree(DynamicObject dynamicObject, TreeNode root, String treeId, List<String> showNodeIds) {
        TreeNode billAppend = new TreeNode(root.getId(), treeId + "billAppend", BILLAPPEND);
        TreeNode billInvoice = new TreeNode(root.getId(), treeId + "billInvoice", BILLINVOICE);
        TreeNode billImage = new TreeNode(root.getId(), treeId + "billImage", BILLIMAGE);
        showNodeIds.add(treeId + "billAppend");
        showNodeIds.add(treeId + "billInvoice");
        showNodeIds.add(treeId + "billImage");
        List<TreeNode> billAppendList = new ArrayList<>();
        List<TreeNode> billinvoiceList = new ArrayList<>();
        List<TreeNode> billImageList = new ArrayList<>();
        getbillinfo(dynamicObject, billAppendList, billinvoiceList, billImageList, billAppend, billInvoice, billImage);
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
            billImage.setText(String.format("%s (%s)", BILLIMAGE, billImageList.size()));
            billImage.addChildren(billImageList);
            for (TreeNode treeNode : billImageList) {
                showNodeIds.add(treeNode.getId());
            }
        }
    }

    /**
     * Collects a bill's image rows in the same order as getAssetsCardImageInfo. When the first
     * sorted row has file source '1', the bill's linked invoices from eafc_bill_invoice are added
     * ahead of the image files. Only that first row decides, and zero invoice ids are excluded by
     * the query.
     */
    private void getBillImageInfo(DynamicObject bill, List<TreeNode> billImageList, TreeNode billImage) {
        List<DynamicObject> collectList = bill.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> IMAGE_ATTACH.equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .sorted(Comparator.<DynamicObject, String>comparing(dynamicObject -> dynamicObject.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(dynamicObject -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collectList)) {
            return;
        }
        String fileSource = collectList.get(0).getString("eafc_file_source");
        if (fileSource.equals(IMAGE_INVOICE)) {
            // 影像的发票处理如下：
            QFilter[] billInvoiceFilter = new QFilter[]{new QFilter("eafc_billid", "=", bill.get("id")), new QFilter("eafc_invoiceid", "!=", 0L)};
            DynamicObjectCollection invoiceListCollect = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", billInvoiceFilter);
            //  获取影像的发票文件的数据节点树
            getImageInvoiceTreeNode(invoiceListCollect, billImage, billImageList);
        }
        //获取影像附件文件的树节点
        getImageFileTreeNode(bill, collectList, billImage, billImageList);
    }

    /**
     * Fills a voucher cover in a fixed order. Linked bills come first as direct children, followed
     * by bank receipts, invoices, attachments and images, each in its own group. A group is
     * attached only when it has children and is labelled with its count. Group ids are the raw
     * voucherId plus 'bank', 'voucherInvoice', 'voucherAppend' or 'voucherImage', and
     * delNotSelectOther relies on the first three substrings.
     */
    private void getVoucherTree(DynamicObject dynamicObject, TreeNode voucherCover, String voucherId, List<String> showNodeIds) {
        //单据节点
        List<TreeNode> billList = new ArrayList<>();
        getbillinfo(dynamicObject, billList, voucherCover, showNodeIds);
        if (billList.size() > 0) {
            voucherCover.addChildren(billList);
            for (TreeNode treeNode : billList) {
                // Bills are typed BILL_COVER, and their ids are queued for showing after the
                // four-argument getbillinfo has queued their descendants.
                treeNode.setType(FileViewTreeEnum.BILL_COVER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        //凭证回单
        TreeNode bank = new TreeNode(voucherCover.getId(), voucherId + "bank", BANK);
        List<TreeNode> bankList = new ArrayList<>();
        getBank(dynamicObject, bankList, bank);
        if (bankList.size() > 0) {
            voucherCover.addChild(bank);
            bank.addChildren(bankList);
            bank.setText(BANK + " (" + bankList.size() + ")");
            for (TreeNode treeNode : bankList) {
                treeNode.setType(FileViewTreeEnum.VOUCHER_BANK.getType());
                showNodeIds.add(treeNode.getId());
            }
        }

        TreeNode voucherInvoice = new TreeNode(voucherCover.getId(), voucherId + "voucherInvoice", VOUCHERINVOICE);
        List<TreeNode> voucherinvoiceList = new ArrayList<>();
        getVoucherInvoice(dynamicObject, voucherinvoiceList, voucherInvoice);
        if (voucherinvoiceList.size() > 0) {
            voucherCover.addChild(voucherInvoice);
            voucherInvoice.addChildren(voucherinvoiceList);
            voucherInvoice.setText(VOUCHERINVOICE + " (" + voucherinvoiceList.size() + ")");
            for (TreeNode treeNode : voucherinvoiceList) {
                treeNode.setType(FileViewTreeEnum.VOUCHER_INVOICE.getType());
                showNodeIds.add(treeNode.getId());
            }
        }
        //附件节点
        TreeNode append = new TreeNode(voucherCover.getId(), voucherId + "voucherAppend", VOUCHERAPPEND);
        List<TreeNode> appendList = new ArrayList<>();
        getVoucherAppend(dynamicObject, appendList, append);
        if (appendList.size() > 0) {
            voucherCover.addChild(append);
            append.addChildren(appendList);
            append.setText(VOUCHERAPPEND + " (" + appendList.size() + ")");
            for (TreeNode treeNode : appendList) {
                treeNode.setType(FileViewTreeEnum.VOUCHER_OTHER.getType());
                showNodeIds.add(treeNode.getId());
            }
        }

        //影像节点
        TreeNode image = new TreeNode(voucherCover.getId(), voucherId + "voucherImage", VOUCHERIMAGE);
        List<TreeNode> imageList = new ArrayList<>();
        getVoucherImage(dynamicObject, imageList, image);
        if (imageList.size() > 0) {
            voucherCover.addChild(image);
            image.addChildren(imageList);
            image.setText(VOUCHERIMAGE + " (" + imageList.size() + ")");
            for (TreeNode treeNode : imageList) {
                showNodeIds.add(treeNode.getId());
            }
        }
    }

    /**
     * Turns a record's ordinary attachments into nodes under the given parent, in entry order;
     * these are rows with file type 2 and a file source outside imageSysList. The paper marker and
     * dto status come from the owning record's eafc_entity_status, not the file's, so all
     * attachments of one record share them. A blank eafc_sign produces the 'unknown' attachment
     * label.
     */
    private void getVoucherAppend(DynamicObject voucher, List<TreeNode> voucherAppendList, TreeNode voucherAppend) {
        List<DynamicObject> collect = voucher.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> IMAGE_ATTACH.equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> !imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .collect(Collectors.toList());
        for (DynamicObject file : collect) {
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getVoucherAppend");
            int eafcEntityStatus = voucher.getInt("eafc_entity_status");
            String sign = StringUtils.isBlank(file.getString("eafc_sign")) ? "未知" + APPEND : file.getString("eafc_sign");
            String text = "";
            if (2 == eafcEntityStatus) {
                text = String.format("%s 【纸】", sign);
                dto.setEntityStatus(EntityStatus.VAR_2.getValue());
            } else {
                text = sign;
                dto.setEntityStatus(EntityStatus.VAR_1.getValue());
            }
            TreeNode voucherAppendNode = new TreeNode(voucherAppend.getId(), this.createNodeId(file.getString("id")), text);
            voucherAppendNode.setData(dto);
            voucherAppendList.add(voucherAppendNode);
        }
    }

    /**
     * Voucher counterpart of getBillImageInfo, with the same filter and order. Linked invoices are
     * read from eafc_voucher_invoice and added first when the first sorted row has file source
     * '1'.
     */
    public void getVoucherImage(DynamicObject voucher, List<TreeNode> voucherImageList, TreeNode voucherImage) {
        List<DynamicObject> collectList = voucher.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> IMAGE_ATTACH.equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .sorted(Comparator.<DynamicObject, String>comparing(dynamicObject -> dynamicObject.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(dynamicObject -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collectList)) {
            return;
        }
        String fileSource = collectList.get(0).getString("eafc_file_source");
        if (fileSource.equals(IMAGE_INVOICE)) {
            // 影像的发票处理如下：
            QFilter[] voucherInvoiceFilter = new QFilter[]{new QFilter("eafc_voucherid", "=", voucher.get("id")), new QFilter("eafc_invoiceid", "!=", 0L)};
            DynamicObjectCollection invoiceListCollect = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", voucherInvoiceFilter);
            //获取影像的发票文件的数据节点树
            getImageInvoiceTreeNode(invoiceListCollect, voucherImage, voucherImageList);
        }
        //获取影像附件文件的树节点
        getImageFileTreeNode(voucher, collectList, voucherImage, voucherImageList);
    }

    /**
     * Creates one leaf per image row under node, labelled with the scan-type word, '_' and the
     * file sign. Scan type '1' with sign 'P3' gives the invoice word plus '_P3', and a blank sign
     * becomes 'unknown' plus that word. Status 2 adds the paper marker and VAR_2, and status 1
     * sets VAR_1. Any other status leaves the dto status unset, so the storage-form filter never
     * matches the leaf itself. The type follows node's text, which still equals the bare group
     * label because the count is added later.
     */
    public void getImageFileTreeNode(DynamicObject dynamicObject, List<DynamicObject> fileDataList, TreeNode node, List<TreeNode> imageList) {
        if (CollectionUtils.isNotEmpty(fileDataList)) {
            for (DynamicObject file : fileDataList) {
                int eafcEntityStatus = dynamicObject.getInt("eafc_entity_status");
                //扫描类型 0-封面 1-发票 2-附件
                String scanType = file.getString("eafc_scan_type");
                String fileType;
                if (IMAGE_COVER.equals(scanType)) {
                    fileType = "封面";
                } else if (IMAGE_INVOICE.equals(scanType)) {
                    fileType = "发票";
                } else {
                    fileType = APPEND;
                }
                String sign = StringUtils.isBlank(file.getString("eafc_sign")) ? "未知" + fileType : file.getString("eafc_sign");
                String text = fileType + "_" + sign;//封面名称,发票名称，其他-附件
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getImageFileTreeNode");
                if (2 == eafcEntityStatus) {
                    text = String.format("%s 【纸】", text);
                    dto.setEntityStatus(EntityStatus.VAR_2.getValue());
                } else if (1 == eafcEntityStatus) {
                    dto.setEntityStatus(EntityStatus.VAR_1.getValue());
                }
                TreeNode fileNode = new TreeNode(node.getId(), this.createNodeId(file.getString("id")), text);
                fileNode.setData(dto);
                if (node.getText().equals(BILLIMAGE)) {
                    fileNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                } else if (node.getText().equals(VOUCHERIMAGE)) {
                    fileNode.setType(FileViewTreeEnum.VOUCHER_OTHER.getType());
                } else {
                    fileNode.setType(FileViewTreeEnum.OTHER.getType());
                }
                imageList.add(fileNode);
            }
        }
    }

    /**
     * For each invoice link, loads the invoice only if its file source is in imageSysList, so
     * links to ordinary invoices add nothing here. Each match gets a node labelled with the
     * invoice word, type name and number, with a paper marker for status 2, or a fixed label when
     * the number is blank. Its dto carries status and invoice type for filtering. The node becomes
     * BILL_INVOICE under a bill image group and VOUCHER_INVOICE under any other parent.
     */
    public void getImageInvoiceTreeNode(DynamicObjectCollection invoiceListCollect, TreeNode node, List<TreeNode> imageList) {
        if (CollectionUtils.isNotEmpty(invoiceListCollect)) {
            for (DynamicObject invoiceObject : invoiceListCollect) {
                QFilter[] invoiceFileFilter = new QFilter[]{new QFilter("id", "=", invoiceObject.getLong("eafc_invoiceid")), new QFilter("eafc_file_source", "in", imageSysList)};
                // 获取影像的发票文件数据
                DynamicObject invoiceFileListObj = QueryServiceHelper.queryOne("eafc_invoice", "id,invoice_no,eafc_entity_status,invoice_type,eafc_file_source", invoiceFileFilter);
                if (null != invoiceFileListObj) {
                    VoucherTreeNodeDto dto = new VoucherTreeNodeDto(invoiceFileListObj.getString("id"), null, "getImageInvoiceTreeNode");
                    int eafcEntityStatus = invoiceFileListObj.getInt("eafc_entity_status");
                    String invoiceNo = invoiceFileListObj.getString("invoice_no");
                    DynamicObject invoiceType = BusinessDataServiceHelper.loadSingle(invoiceFileListObj.getString("invoice_type"), "bd_invoicetype");
                    String fileName;
                    if (2 == eafcEntityStatus) {
                        fileName = String.format("%S_%s 【纸】", invoiceType.getString("name"), invoiceNo);
                        dto.setEntityStatus(EntityStatus.VAR_2.getValue());
                    } else {
                        fileName = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                        dto.setEntityStatus(EntityStatus.VAR_1.getValue());
                    }
                    String text = "发票_" + fileName;
                    TreeNode invoiceNode;
                    if (StringUtils.isEmpty(invoiceNo)) {
                        invoiceNode = new TreeNode(node.getId(), this.createNodeId(invoiceFileListObj.getString("id")), "未知发票");
                    } else {
                        invoiceNode = new TreeNode(node.getId(), this.createNodeId(invoiceFileListObj.getString("id")), text);
                    }
                    dto.setInvoiceType(invoiceType.getString("id"));
                    invoiceNode.setData(dto);
                    if (node.getText().equals(BILLIMAGE)) {
                        invoiceNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
                    } else {
                        invoiceNode.setType(FileViewTreeEnum.VOUCHER_INVOICE.getType());
                    }
                    imageList.add(invoiceNode);
                }
            }
        }
    }

    /**
     * Ordinary invoices of a voucher: links from eafc_voucher_invoice whose invoice has a file
     * source outside imageSysList. This 'not in' filter and the 'in' filter in
     * getImageInvoiceTreeNode split linked invoices by file source between the invoice group and
     * the image group. Each link triggers two further lookups, one for the invoice and one for its
     * bd_invoicetype.
     */
    private void getVoucherInvoice(DynamicObject voucher, List<TreeNode> voucherinvoiceList, TreeNode voucherInvoice) {
        QFilter[] voucherInvoiceFilter = new QFilter[]{new QFilter("eafc_voucherid", "=", voucher.get("id")), new QFilter("eafc_invoiceid", "!=", 0L)};
        DynamicObjectCollection voucherInvoiceListCollect = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", voucherInvoiceFilter);
        for (DynamicObject voucherInvoiceObject : voucherInvoiceListCollect) {
            QFilter[] voucherInvoiceFileFilter = new QFilter[]{new QFilter("id", "=", voucherInvoiceObject.getLong("eafc_invoiceid")), new QFilter("eafc_file_source", "not in", imageSysList)};
            // 凭证的各发票文件数据
            DynamicObject voucherInvoiceFileListObj = QueryServiceHelper.queryOne("eafc_invoice", "id,invoice_no,eafc_entity_status,invoice_type,eafc_file_source", voucherInvoiceFileFilter);
            if (null != voucherInvoiceFileListObj) {
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(voucherInvoiceFileListObj.getString("id"), null, "getVoucherInvoice");
                int eafcEntityStatus = voucherInvoiceFileListObj.getInt("eafc_entity_status");
                String text = "未知发票";
                String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");
                DynamicObject invoiceType = BusinessDataServiceHelper.loadSingle(voucherInvoiceFileListObj.getString("invoice_type"), "bd_invoicetype");
                if (2 == eafcEntityStatus) {
                    text = String.format("%S_%s 【纸】", invoiceType.getString("name"), invoiceNo);
                    dto.setEntityStatus(EntityStatus.VAR_2.getValue());
                } else {
                    text = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                    dto.setEntityStatus(EntityStatus.VAR_1.getValue());
                }
                TreeNode voucherinvoiceNode;
                if (StringUtils.isEmpty(invoiceNo)) {
                    voucherinvoiceNode = new TreeNode(voucherInvoice.getId(), this.createNodeId(voucherInvoiceFileListObj.getString("id")), "未知发票号");
                } else {
                    voucherinvoiceNode = new TreeNode(voucherInvoice.getId(), this.createNodeId(voucherInvoiceFileListObj.getString("id")), text);
                }
                dto.setInvoiceType(invoiceType.getString("id"));
                voucherinvoiceNode.setData(dto);
                voucherinvoiceList.add(voucherinvoiceNode);
            }
        }
    }

    /**
     * Adds a node for each bank receipt linked through eafc_voucher_bank_receipt. Querying
     * eafc_entryfile.id together with header fields gives the receipt plus one of its entry file
     * ids, which becomes the node id suffix. The dto keeps the receipt id, which
     * showDefaultBusiness queries for details. The label index i is the link's position, so a
     * missing receipt leaves a gap: if links 0 and 2 are found and 1 is missing, the suffixes are
     * _0 and _2.
     */
    private void getBank(DynamicObject voucher, List<TreeNode> bankList, TreeNode bank) {
        QFilter[] bankFilter = new QFilter[]{new QFilter("eafc_voucherid", "=", voucher.get("id")), new QFilter("eafc_bankreceiptid", "!=", 0L)};
        DynamicObjectCollection bankListCollect = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid", bankFilter);
        for (int i = 0; i < bankListCollect.size(); i++) {
            DynamicObject bankObject = bankListCollect.get(i);
            QFilter[] bankFileFilter = new QFilter[]{new QFilter("id", "=", bankObject.getLong("eafc_bankreceiptid"))};
            // 回单的各回单文件数据
            DynamicObject billFileListObj = QueryServiceHelper.queryOne("eafc_bank_receipt", "id,eafc_entity_status,eafc_paymentbank,eafc_paymentaccount,eafc_file_sign,eafc_file_code,eafc_entryfile.id", bankFileFilter);
            if (null != billFileListObj) {
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billFileListObj.getString("id"), null, "getBank");
                int eafcEntityStatus = billFileListObj.getInt("eafc_entity_status");
                String fileSign = billFileListObj.getString("eafc_file_sign");
                String fileCode = billFileListObj.getString("eafc_file_code");
                String text = "未知回单";
                if (2 == eafcEntityStatus) {
                    text = String.format("%S_%s_%s 【纸】", fileSign, fileCode, i);
                    dto.setEntityStatus(EntityStatus.VAR_2.getValue());
                } else {
                    text = String.format("%S_%s_%s", fileSign, fileCode, i);
                    dto.setEntityStatus(EntityStatus.VAR_1.getValue());
                }
                TreeNode bankNode = new TreeNode(bank.getId(), this.createNodeId(billFileListObj.getString("eafc_entryfile.id")), text);
                bankNode.setData(dto);
                bankList.add(bankNode);
            }
        }
    }

    /**
     * 查询凭证关联的单据，生成单据节点及其附件、发票、影像子节点
     *
     * @param voucher     voucher whose bills are queried
     * @param billList    collects the bill nodes
     * @param bill        parent node of the bill nodes
     * @param showNodeIds collects the ids of nodes to show
     */
    private void getbillinfo(DynamicObject voucher, List<TreeNode> billList, TreeNode bill, List<String> showNodeIds) {
        // Finds the bills linked to the voucher through eafc_voucher_bill, ignoring zero ids, and
        // loads each one as eafc_bill. Ids without a record are skipped.
        QFilter[] billFilter = new QFilter[]{new QFilter("eafc_voucherid", "=", voucher.get("id")), new QFilter("eafc_billid", "!=", 0L)};
        DynamicObjectCollection billListCollect = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid", billFilter);
        for (DynamicObject billObject : billListCollect) {
            String billId = billObject.getString("eafc_billid");
            DynamicObject billFileListObj = BusinessDataServiceHelper.loadSingle(billId, "eafc_bill");
            if (null != billFileListObj) {
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billFileListObj.getString("id"), null, "getbillinfo");
                String text = String.format("%S_%s", billFileListObj.getString("eafc_billname"), billFileListObj.getString("eafc_billno"));
                TreeNode billNode;
                // The bill node id uses the first entry file whose eafc_filetype is '1', so
                // clicking a bill previews that file. A bill without such a file makes get(0)
                // throw.
                if (StringUtils.isNotEmpty(text)) {
                    billNode = new TreeNode(bill.getId(), this.createNodeId(billFileListObj.getDynamicObjectCollection("eafc_entryfile").stream().filter(dynamicObject -> "1".equals(dynamicObject.getString("eafc_filetype"))).collect(Collectors.toList()).get(0).getString("id")), text);
                } else {
                    billNode = new TreeNode(bill.getId(), this.createNodeId("未知单据名"), text);
                }
                billNode.setType(FileViewTreeEnum.BILL_COVER.getType());
                billNode.setData(dto);
                billList.add(billNode);

                // Group ids go through createNodeId, so the same bill under two vouchers gets
                // distinct ids. Their suffixes end in 'Append', 'Invoice' and 'Image', which
                // checkClickItem rejects.
                TreeNode billAppend = new TreeNode(billNode.getId(), this.createNodeId(billId + "billAppend"), BILLAPPEND);
                TreeNode billInvoice = new TreeNode(billNode.getId(), this.createNodeId(billId + "billInvoice"), BILLINVOICE);
                TreeNode billImage = new TreeNode(billNode.getId(), this.createNodeId(billId + "billImage"), BILLIMAGE);
                List<TreeNode> billAppendList = new ArrayList<>();
                List<TreeNode> billinvoiceList = new ArrayList<>();
                List<TreeNode> billImageList = new ArrayList<>();
                getbillinfo(billFileListObj, billAppendList, billinvoiceList, billImageList, billAppend, billInvoice, billImage);

                // Groups are attached and counted only when they have entries. Every leaf id is
                // queued for showing, and attachment and invoice leaves are typed for the bill.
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
            }
        }
    }

    /**
     * Fills the three lists for one bill record. They receive its ordinary attachments from its
     * entry files, its non-image invoices linked through eafc_bill_invoice, and its image rows
     * through getBillImageInfo. Attachment labels and statuses follow the bill's
     * eafc_entity_status, as in getVoucherAppend. The invoice lookup runs only when the bill id
     * text is not empty, and that text is parsed with Long.valueOf.
     */
    private void getbillinfo(DynamicObject voucher, List<TreeNode> billAppendList, List<TreeNode> billinvoiceList, List<TreeNode> billImageList, TreeNode billAppand, TreeNode billInvoice, TreeNode billImage) {
        // 获取单据下的附件
        String billId = voucher.getString("id");
        List<DynamicObject> collect = voucher.getDynamicObjectCollection("eafc_entryfile").stream()
                .filter(dynamicObject -> IMAGE_ATTACH.equals(dynamicObject.getString("eafc_filetype")))
                .filter(dynamicObject -> !imageSysList.contains(dynamicObject.getString("eafc_file_source")))
                .collect(Collectors.toList());
        for (DynamicObject file : collect) {
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getbillinfo");
            int eafcEntityStatus = voucher.getInt("eafc_entity_status");
            String sign = StringUtils.isBlank(file.getString("eafc_sign")) ? "未知" + APPEND : file.getString("eafc_sign");
            String text = "";
            if (2 == eafcEntityStatus) {
                text = String.format("%s 【纸】", sign);
                dto.setEntityStatus(EntityStatus.VAR_2.getValue());
            } else {
                text = sign;
                dto.setEntityStatus(EntityStatus.VAR_1.getValue());
            }
            TreeNode billAppendNode = new TreeNode(billAppand.getId(), this.createNodeId(file.getString("id")), text);
            billAppendNode.setData(dto);
            billAppendList.add(billAppendNode);
        }
        if (StringUtils.isNotEmpty(billId)) {
            // 获取单据下的发票
            QFilter[] billInvoiceFilter = new QFilter[]{new QFilter("eafc_billid", "in", Long.valueOf(billId)), new QFilter("eafc_invoiceid", "!=", 0L)};
            DynamicObjectCollection billInvoiceListCollect = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", billInvoiceFilter);
            if (billInvoiceListCollect.size() > 0) {
                for (DynamicObject billInvoiceObject : billInvoiceListCollect) {
                    QFilter[] voucherInvoiceFileFilter = new QFilter[]{new QFilter("id", "=", billInvoiceObject.getLong("eafc_invoiceid")), new QFilter("eafc_file_source", "not in", imageSysList)};
                    DynamicObject voucherInvoiceFileListObj = QueryServiceHelper.queryOne("eafc_invoice", "id,invoice_no,invoice_type,eafc_entity_status,eafc_file_source", voucherInvoiceFileFilter);
                    if (null != voucherInvoiceFileListObj) {
                        VoucherTreeNodeDto dto = new VoucherTreeNodeDto(voucherInvoiceFileListObj.getLong("id"), null, "getbillinfo");
                        int eafcEntityStatus = voucherInvoiceFileListObj.getInt("eafc_entity_status");
                        String text = "未知发票";
                        String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");
                        // Each invoice costs two queries: the eafc_invoice row, then its
                        // bd_invoicetype record. The type's name starts the label, and its id is
                        // stored for the invoice-type filter.
                        DynamicObject invoiceType = BusinessDataServiceHelper.loadSingle(voucherInvoiceFileListObj.getString("invoice_type"), "bd_invoicetype");
                        if (2 == eafcEntityStatus) {
                            text = String.format("%S_%s 【纸】", invoiceType.getString("name"), invoiceNo);
                            dto.setEntityStatus(EntityStatus.VAR_2.getValue());
                        } else {
                            text = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                            dto.setEntityStatus(EntityStatus.VAR_1.getValue());
                        }
                        TreeNode voucherinvoiceNode;
                        if (StringUtils.isEmpty(invoiceNo)) {
                            voucherinvoiceNode = new TreeNode(billInvoice.getId(), this.createNodeId(voucherInvoiceFileListObj.getString("id")), "未知发票号");
                        } else {
                            voucherinvoiceNode = new TreeNode(billInvoice.getId(), this.createNodeId(voucherInvoiceFileListObj.getString("id")), text);
                        }
                        dto.setInvoiceType(invoiceType.getString("id"));
                        voucherinvoiceNode.setData(dto);
                        billinvoiceList.add(voucherinvoiceNode);
                    }
                }
            }

        }
        getBillImageInfo(voucher, billImageList, billImage);

    }

    /**
     * Previews the first record on load. An eafc_invoice record uses download_url with
     * snapshot_url as the fallback; any other record uses the URL of its first entry file.
     */
    private void showDefaultFile(DynamicObject firstDynamicObject) {
        String fileUrl = "";
        if (!"eafc_invoice".equals(firstDynamicObject.getDataEntityType().getName())) {
            DynamicObjectCollection entryFileDyObjs = firstDynamicObject.getDynamicObjectCollection("eafc_entryfile");
            fileUrl = entryFileDyObjs.get(0).getString("eafc_fileurl");
        } else {
            fileUrl = StringUtil.defaultIfEmpty(firstDynamicObject.getString("download_url"), firstDynamicObject.getString("snapshot_url"));
        }
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
        this.showImage(realPath, StringUtils.substringAfterLast(realPath, "."));
    }

    /**
     * Fills the right-hand detail area for a record or file of the given kind. The kind is written
     * to eafc_file_type, the panels are reset to a common state, and then one branch runs.
     * Vouchers and bills fill header fields and relation links, invoices and bank receipts fill
     * the card entry, and attachment kinds show the owning bill's organization data. Any other
     * kind embeds the record's own form read-only in eafc_flexpanelap9.
     */
    private void showDefaultBusiness(Object pkValue, FileViewTreeEnum byTableName) {
        this.getModel().setValue("eafc_file_type", byTableName.getType());
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap7"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap6"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_eafc_invoice_detail_flex"});
        // eafc_other_item_flex is shown for the LEDGE kind only.
        if (FileViewTreeEnum.LEDGE == byTableName) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_other_item_flex"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_other_item_flex"});
        }
        if (FileViewTreeEnum.VOUCHER_COVER == byTableName) {
            // Loads the voucher from the kind's table. Its header fields go to the voucher
            // controls and its id to eafc_vouhcerid, while the bill-only controls are hidden.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, byTableName.getTableName());
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_eafc_bill_number", "eafc_eafc_bill_type", "eafc_eafc_bill_maker", "eafc_eafc_related_image_no"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_eafc_voucher_word", "eafc_eafc_voucher_no", "eafc_eafc_bill_creater", "eafc_eafc_bill_auditor", "eafc_eafc_bill_reviewer", "eafc_eafc_bill_reviewer", "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1"});
            this.setohterInfo(dynamicObject);
            this.getModel().setValue("eafc_eafc_voucher_word", dynamicObject.getString("eafc_voucher_type"));
            this.getModel().setValue("eafc_eafc_voucher_no", dynamicObject.getString("eafc_vouchernum"));
            this.getModel().setValue("eafc_eafc_bill_creater", dynamicObject.getString("eafc_creater"));
            this.getModel().setValue("eafc_eafc_bill_auditor", dynamicObject.getString("eafc_auditing"));
            this.getModel().setValue("eafc_eafc_bill_reviewer", dynamicObject.getString("eafc_review"));
            this.getModel().setValue("eafc_eafc_bill_bookkeeper", dynamicObject.getString("eafc_posting"));
            this.getModel().setValue("eafc_eafc_bill_poster", dynamicObject.getString("eafc_accounter"));
            this.getModel().setValue("eafc_vouhcerid", dynamicObject.getLong("id"));
            showRelation(pkValue, byTableName);

        } else if (FileViewTreeEnum.BILL_COVER == byTableName) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_eafc_invoice_detail_flex"});
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, byTableName.getTableName());
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_eafc_voucher_word", "eafc_eafc_voucher_no", "eafc_eafc_bill_creater", "eafc_eafc_bill_auditor", "eafc_eafc_bill_reviewer", "eafc_eafc_bill_reviewer", "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_eafc_bill_number", "eafc_eafc_bill_type", "eafc_eafc_bill_maker", "eafc_eafc_related_image_no"});
            this.setohterInfo(dynamicObject);
            this.getModel().setValue("eafc_eafc_bill_number", dynamicObject.getString("eafc_billno"));
            this.getModel().setValue("eafc_eafc_bill_type", dynamicObject.getString("eafc_billname"));
            this.getModel().setValue("eafc_eafc_bill_maker", dynamicObject.getString("eafc_creater"));
            this.getModel().setValue("eafc_eafc_related_image_no", dynamicObject.getString("eafc_scanbillno"));
            showRelation(pkValue, byTableName);
        } else if (FileViewTreeEnum.BILL_INVOICE == byTableName || FileViewTreeEnum.VOUCHER_INVOICE == byTableName || FileViewTreeEnum.ROOT_INVOICE == byTableName) {//发票
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_flexpanelap6", "eafc_flexpanelap7", "eafc_flexpanelap9"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_eafc_invoice_detail_flex"});
            showInvoiceInfo(pkValue, byTableName);
        } else if (FileViewTreeEnum.VOUCHER_BANK == byTableName || FileViewTreeEnum.ROOT_BANK == byTableName) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_flexpanelap6", "eafc_flexpanelap7", "eafc_flexpanelap9"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_eafc_invoice_detail_flex"});
            showBankReceiptInfo(pkValue, byTableName);
        } else if (FileViewTreeEnum.VOUCHER_OTHER == byTableName || FileViewTreeEnum.BILL_OTHER == byTableName || FileViewTreeEnum.OTHER == byTableName || FileViewTreeEnum.ASSETSCARD_OTHER == byTableName) {
            // Attachment kinds pass an entry file id. The owning eafc_base_bill is found by that
            // entry id, and only its org, book type and status are loaded for setohterInfo.
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_flexpanelap6", "eafc_flexpanelap9"});
            QFilter[] bankFileFilter = new QFilter[]{new QFilter("eafc_entryfile.id", "=", pkValue)};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "org,eafc_book_type,eafc_entity_status", bankFileFilter);
            this.setohterInfo(dynamicObject);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_flexpanelap5", "eafc_flexpanelap6", "eafc_flexpanelap7", "eafc_eafc_invoice_detail_flex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap9"});
            // Fallback for ledgers and other kinds: the record's own form opens in view mode
            // inside eafc_flexpanelap9, receives the kind's name as 'viewbill', and is marked with
            // setHasRight(true).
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
    }

    /**
     * Copies status, organization id and book type name into the header. org and eafc_book_type
     * are dereferenced, so the record must reference both.
     */
    private void setohterInfo(DynamicObject dynamicObject) {
        this.getModel().setValue("eafc_eafc_entity_status1", dynamicObject.getInt("eafc_entity_status"));
        this.getModel().setValue("eafc_org", dynamicObject.getDynamicObject("org").getPkValue());
        this.getModel().setValue("eafc_eafc_book_type", dynamicObject.getDynamicObject("eafc_book_type").getString("name"));
    }

    /**
     * Shows a bank receipt in one fresh card-entry row. The id text must be a non-zero number for
     * a query to run; otherwise every field is set from an empty JSON, which means null. The query
     * selects the columns that getProperty lists, and each loaded property is copied into the JSON
     * by name, so the fields below are read by their property names.
     */
    private void showBankReceiptInfo(Object pkValue, FileViewTreeEnum byTableName) {
        CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
        this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
        int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");
        Long bankReceiptId = null;
        if (pkValue.toString() != null && !"".equals(pkValue.toString()) && !"null".equals(pkValue.toString())) {
            bankReceiptId = Long.valueOf(pkValue.toString());
        }
        JSONObject fileJson = new JSONObject();
        if (bankReceiptId != null && bankReceiptId != 0) {
            String entityName = byTableName.getTableName();
            String property = getProperty(entityName);
            QFilter[] bankFileFilter = new QFilter[]{new QFilter("id", "=", bankReceiptId)};
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, property, bankFileFilter);
            if (dynamicObject == null) {
                logger.info("回单查询结果为空");
            } else {
                DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
                properties.forEach(prop -> fileJson.put(prop.getName(), dynamicObject.get(prop)));
            }
        }
        // Only the bank receipt card applies to this row, so the invoice card is hidden. The
        // status is written only when it is present.
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, new String[]{"eafc_invoice_card"});
        this.getModel().setValue("eafc_combofield", byTableName.getType(), index);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
            this.getModel().setValue("eafc_eafc_entity_status", fileJson.getIntValue("eafc_entity_status"), index);
        }
        this.getModel().setValue("eafc_eafc_tradetype", fileJson.getString("eafc_tradetype"), index);
        this.getModel().setValue("eafc_eafc_tradeid", fileJson.getString("eafc_tradeid"), index);
        this.getModel().setValue("eafc_eafc_amount", fileJson.getString("eafc_amount"), index);
        this.getModel().setValue("eafc_eafc_tradedate", fileJson.getString("eafc_tradedate"), index);
        this.getModel().setValue("eafc_eafc_paymentbank", fileJson.getString("eafc_paymentbank"), index);
        this.getModel().setValue("eafc_eafc_paymentname", fileJson.getString("eafc_paymentname"), index);
        this.getModel().setValue("eafc_eafc_paymentaccount", fileJson.getString("eafc_paymentaccount"), index);
        this.getModel().setValue("eafc_eafc_payeebank", fileJson.getString("eafc_payeebank"), index);
        this.getModel().setValue("eafc_eafc_payeename", fileJson.getString("eafc_payeename"), index);
        this.getModel().setValue("eafc_eafc_payeeaccount", fileJson.getString("eafc_payeeaccount"), index);
    }

    /**
     * Shows an invoice in one fresh card-entry row. All invoice fields, the bank card and the two
     * electronic-invoice labels are hidden first. The invoice JSON from RecognitionQueryService
     * then fixes the type, InvoiceCollectField maps that type to its fields, and only those fields
     * are shown and filled. pkValue must be numeric text.
     */
    private void showInvoiceInfo(Object pkValue, FileViewTreeEnum byTableName) {
        //发票、数电发票字段合集
        Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();
        CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
        this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
        int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");
        JSONArray fileJsonArray = new JSONArray();
        this.getView().getModel().setEntryCurrentRowIndex("eafc_eafc_entryentity", index);
        // 隐藏发票及数电发票辅助列-防止遗漏分录中直接显示
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, allInvoiceField.toArray(new String[allInvoiceField.size()]));
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, new String[]{"eafc_bank_receipt_card"});
        invoiceCardEntry.setChildVisible(Boolean.FALSE, index, new String[]{"fpy_labelap_26", "fpy_labelap_27"});
        Long invoiceFid = Long.valueOf(pkValue.toString());
        JSONObject fileJson = new JSONObject();
        if (invoiceFid != null && invoiceFid != 0 && !"null".equals(invoiceFid)) {
            RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
            fileJson = recognitionQueryService.queryInvoiceById(invoiceFid);
        }
        Long invoiceType = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
        // A null JSON or a missing invoice_type gets OTHER_INVOICE written into the JSON, so the
        // field map below is looked up for that type.
        if (fileJson == null || fileJson.getLong("invoice_type") == null) {
            if (fileJson == null) {
                fileJson = new JSONObject();
            }
            fileJson.put("invoice_type", invoiceType);
        } else {
            invoiceType = fileJson.getLong("invoice_type");
        }
        fileJsonArray.add(fileJson);
        this.getModel().setValue("eafc_combofield", byTableName.getType(), index);
        this.getModel().setValue("eafc_invoice_type_combo", invoiceType, index);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
            this.getModel().setValue("eafc_eafc_entity_status", fileJson.getString("eafc_entity_status"), index);
        }
        // Map entries go from JSON key(s) to a control key, and entries whose control is absent
        // from the form are skipped. A null map leaves every invoice field hidden.
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        Boolean editAllowFlag = Boolean.FALSE;
        if (invoiceFieldMap != null) {
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[]{invoiceField.getValue()});
                    // 判断是否需要加密
                    Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), editAllowFlag);
                    // A comma-separated key maps several JSON keys onto one control, and each
                    // non-empty value is written in turn, so the last non-empty one stays. With
                    // keys 'a,b', a='1' and b='2', the control ends at '2'; if b is empty, it
                    // keeps '1'.
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            String fieldValue = fileJson.getString(valueKey);
                            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fieldValue)) {
                                // Amount keys listed by InvoiceCollectField.getAmountField are
                                // formatted to two decimals with BigDecimalUtil.transToPoint
                                // before they are written.
                                if (amountField.contains(valueKey)) {
                                    fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                }
                                this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue, index);
                            }
                        }
                    } else {
                        String fieldValue = fileJson.getString(invoiceField.getKey());
                        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                            fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                        }
                        Control control = this.getControl(invoiceField.getValue());
                        // Date controls receive the date parsed by fastjson instead of text, and
                        // the encryption flag is not applied to them.
                        if (control instanceof DateEdit) {
                            this.getModel().setValue(invoiceField.getValue(), fileJson.getDate(invoiceField.getKey()), index);
                        } else {
                            this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue, index);
                        }
                    }
                }
            }
        }
        // The electronic ordinary and special types reveal fpy_labelap_26 or fpy_labelap_27. These
        // suffixes match the _26 and _27 link fields that hyperLinkClick handles.
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[]{"fpy_labelap_26"});
        } else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[]{"fpy_labelap_27"});
        }
    }

    /**
     * Builds a select list for any entity. A new empty object supplies the metadata, and only
     * properties with a non-empty alias are kept and joined with commas into text like 'a,b,c'.
     */
    private String getProperty(String entityName) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        ArrayList<Object> propertyNames = new ArrayList<>();
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        for (IMetadata metadata : properties) {
            if (StringUtils.isEmpty(metadata.getAlias())) {
                continue;
            }
            propertyNames.add(metadata.getName());
        }
        return StringUtils.join(propertyNames, ",");
    }

    /**
     * Hides both relation panels, then shows the upper or the lower one only when getRelation
     * found that side. The related record's id is stored in eafc_upper_fid or eafc_down_fid for
     * the viewupper and viewdown operations, and its upper-cased sign and code label the panel.
     */
    private void showRelation(Object pkValue, FileViewTreeEnum byTableName) {
        Map<String, DynamicObject> relation = getRelation(Long.valueOf(pkValue.toString()), byTableName.getTableName());
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_flexpanelap3", "eafc_flexpanelap4"});
        DynamicObject upper = relation.get("upper");
        DynamicObject down = relation.get("down");
        if (null != upper) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap3"});
            Label label = this.getControl("eafc_labelap6");
            String text = String.format("%S_%s", upper.getString("eafc_file_sign"), upper.getString("eafc_file_code"));
            this.getModel().setValue("eafc_upper_fid", upper.getLong("id"));
            label.setText(text);
        }
        if (null != down) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap4", "eafc_eafc_labelap5"});
            Label label = this.getControl("eafc_labelap7");
            String text = String.format("%S_%s", down.getString("eafc_file_sign"), down.getString("eafc_file_code"));
            this.getModel().setValue("eafc_down_fid", down.getLong("id"));
            label.setText(text);
        }
    }

    /**
     * Reads every relation row that names billid on either side. A row with billid as child and a
     * non-zero parent gives 'upper'; a row with billid as parent and a non-zero child gives
     * 'down'. The related record is loaded from tableName, the same table as the record itself. If
     * several rows exist for one side, the last one loaded wins, and records that cannot be loaded
     * are left out.
     */
    private Map<String, DynamicObject> getRelation(Long billid, String tableName) {
        Map<String, DynamicObject> res = new HashMap<>();
        QFilter qFilter = new QFilter("eafc_billid", "=", billid).or("eafc_upper_billid", "=", billid);
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation", "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());
        if (billRelations.length > 0) {
            for (DynamicObject billRelation : billRelations) {
                if (billid.equals(billRelation.getLong("eafc_billid")) && 0 != billRelation.getLong("eafc_upper_billid")) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billRelation.getLong("eafc_upper_billid"), tableName);
                    if (null != dynamicObject) res.put("upper", dynamicObject);
                } else if (billid.equals(billRelation.getLong("eafc_upper_billid")) && 0 != billRelation.getLong("eafc_billid")) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billRelation.getLong("eafc_billid"), tableName);
                    if (null != dynamicObject) res.put("down", dynamicObject);
                }
            }
        }
        return res;
    }

    /**
     * showImage from attachmnet preview
     *
     * @param url      欲预览的文件url
     * @param fileType 文件后缀名
     */
    private void showImage(String url, String fileType) {
        // Sends one file to the eafc_customcontrolap front-end control, converting OFD URLs
        // through FileUtils first. Unless both a watermark user parameter and a watermark setting
        // exist, the preview URL comes straight from UrlServiceUtils. Otherwise the watermarked
        // copy from WaterCallRecordServiceImpl is previewed, and an empty result sends an entry
        // with only the defaults. png, jpg and jpeg in any case are flagged showImage; everything
        // else is flagged showOther.
        WaterCallRecordServiceImpl waterCallRecordService = new WaterCallRecordServiceImpl();
        List<Map<String, Object>> urlList = new ArrayList<>(3);
        Map<String, Object> urlMap = new HashMap<>(4);
        String entityId = this.getView().getEntityId();
        WaterMark waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
        Long waterMarkUserId = (Long) this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");
        Map<String, String> map = null;
        url = FileUtils.getOfdToPdfUrl(url);
        if (waterMarkUserId == null || waterMark == null) {
            map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, "eafc_water_call_record");
        } else {
            String waterMarkRemark = (String) this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK");
            Map<String, String> waterRelMap = waterCallRecordService.getFileByDbCache(waterMarkUserId, waterMarkRemark, JSON.toJSONString(waterMark), Arrays.asList(url));
            if (waterRelMap.size() == 0) {
                map = new HashMap<>();
            } else {
                String waterMarkUrl = waterRelMap.values().stream().findFirst().get();
                map = UrlServiceUtils.getAttachmentPreviewUrlAndType(waterMarkUrl, null);
            }
        }
        urlMap.putAll(map);
        urlMap.put("rotateDeg", 0);//初始化，图片旋转角度为0
        urlMap.put("pixel", "");
        urlMap.put("region", "");
        String displayFlag;
        if ("png".equalsIgnoreCase(fileType) || "jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)) {
            displayFlag = "showImage";
        } else {
            displayFlag = "showOther";
        }
        urlList.add(urlMap);
        CustomControl customControl = this.getControl("eafc_customcontrolap");//获得前端自定义控件标识
        JSONObject customControlMap = new JSONObject();
        customControlMap.put("pageId", this.getView().getPageId());
        customControlMap.put("list", urlList);
        customControlMap.put("flexKey", "#eafc_splitpanelap1");
        customControlMap.put("displayFlag", "showImage");
        if (StringUtils.isNotEmpty(displayFlag)) {
            customControlMap.put("displayFlag", displayFlag);
        }
        // The timestamp makes each payload differ from the previous one, even when the same file
        // is shown again.
        customControlMap.put("time", System.currentTimeMillis());
        customControl.setData(customControlMap);
    }

    /**
     * Keeps SELECT_ALL and the eight option boxes in step. The field that starts a cascade is
     * stored with its new value as firstChangeName and firstChangeValue. The setValue calls made
     * here fire this handler again, and those nested calls read the stored first value.
     * propertyChanged clears it once the starting field's change is complete. eafc_check_multi is
     * handled first and switches the tree's multi-select mode directly.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);

        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        String changName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        if ("eafc_check_multi".equals(changName)) {
            treeView.setMulti(Boolean.valueOf(String.valueOf(newValue)));
            return;
        }

        // Unchanged values and fields other than the nine checkboxes stop here; a null old value
        // always continues.
        if (null != oldValue && oldValue.equals(newValue)) {
            return;
        }
        if (!getStaticSelectList().contains(changName) && !SELECT_ALL.equals(changName)) {
            return;
        }
        //总的全部选定
        Boolean newBoolean = Boolean.valueOf(String.valueOf(newValue));
        String cachedFirstName = this.getPageCache().get("firstChangeName");
        if (StringUtils.isEmpty(cachedFirstName)) {
            this.getPageCache().put("firstChangeName", changName);
            this.getPageCache().put("firstChangeValue", newValue.toString());
        }
        String firstNewValue = this.getPageCache().get("firstChangeValue");
        String firstChangeName = this.getPageCache().get("firstChangeName");
        Boolean firstNewBoolean = Boolean.valueOf(firstNewValue);
        // If the cascade began by unchecking an option, only SELECT_ALL is cleared. For example,
        // with all boxes checked the user unchecks eafc_select_3, and SELECT_ALL is set false. The
        // nested call for SELECT_ALL returns at the next check because the cascade did not start
        // with SELECT_ALL, so the other options stay checked.
        if (!firstNewBoolean && !SELECT_ALL.equals(changName)) {//取消勾选
            this.getModel().setValue(SELECT_ALL, false);
            return;
        }
        // When the user toggles SELECT_ALL itself, its new value is copied to eafc_select_2
        // through eafc_select_8, and eafc_select_1 keeps its value.
        if (SELECT_ALL.equals(changName)) {
            if (SELECT_ALL.equals(changName) && !newBoolean && !firstChangeName.equals(SELECT_ALL)) {
                return;
            }
            if (SELECT_ALL.equals(changName)) {
                for (String select : getStaticSelectList()) {
                    if ("eafc_select_1".equals(select)) {
                        continue;
                    }
                    this.getModel().setValue(select, newValue);
                }
            }
        }
        // SELECT_ALL ends up true only when the new value is true and every other option reads
        // true. For example, checking eafc_select_4 while eafc_select_1 is unchecked leaves
        // SELECT_ALL false.
        Boolean allres = true;
        for (String select : getStaticSelectList()) {
            if (select.equals(changName)) {
                continue;
            }
            allres = allres && Boolean.valueOf(this.getModel().getValue(select).toString());
        }
        if (!allres || !newBoolean) {
            this.getModel().setValue(SELECT_ALL, false);
        } else {
            this.getModel().setValue(SELECT_ALL, true);
        }
    }

    /**
     * Ends a cascade. Once the field stored as firstChangeName has finished changing, the markers
     * are removed, so the next user edit starts a new cascade.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals(this.getPageCache().get("firstChangeName"))) {
            this.getPageCache().remove("firstChangeName");
            this.getPageCache().remove("firstChangeValue");
        }
    }

    /**
     * 按凭证封面展示节点对应的文件及业务信息
     *
     * @param treeNode node whose data holds the voucher id
     */
    private void showFirstNode(TreeNode treeNode) {
        // Called after a filter search for the first remaining cover. The dto pkId is loaded as
        // eafc_base_bill, its first entry file is previewed, and the details are always shown as
        // VOUCHER_COVER.
        VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(treeNode.getData());
        Long businessId = Long.valueOf(String.valueOf(data.getPkId()));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessId, "eafc_base_bill");
        String fileUrl = bill.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_fileurl");
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
        this.showImage(realPath, StringUtils.substringAfterLast(realPath, "."));
        this.showDefaultBusiness(bill.getPkValue(), FileViewTreeEnum.VOUCHER_COVER);
    }

    /**
     * Expands treeNode and all its descendants, then collapses each direct child after the first.
     * With three covers, the first stays open and the other two are collapsed.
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
     * Expands every node below the given list depth-first. An empty or null list ends the
     * recursion.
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

    /**
     * delNotSelect
     *
     * @param keep     whether to keep the nodes
     * @param rootNode the rootnode which deal with
     * @param other    the name which need delete
     */
    private static void delNotSelect(Boolean keep, TreeNode rootNode, FileViewTreeEnum other) {
        if (keep) {
            return;
        } else {
            deleteNodesByText(rootNode, other);
        }
    }

    /**
     * Searches from the root, within depth 5, for a node whose text equals the kind's name and
     * deletes it, repeating until none is left. Each deletion restarts the search, so n matching
     * nodes cost n+1 searches.
     */
    private static void deleteNodesByText(TreeNode rootNode, FileViewTreeEnum other) {
        TreeNode treeNodeByText = rootNode.getTreeNodeByText(other.getName(), 5);
        if (null != treeNodeByText) {
            rootNode.deleteChildNode(treeNodeByText.getId());
            deleteNodesByText(rootNode, other);
        }
    }

    /**
     * Prefixes id with the 32 hex characters of a random UUID and an underscore, giving for
     * example '3f2a…9c_1234'. The prefix keeps ids distinct when the same record appears under
     * several parents. Because the prefix contains no underscore, the first underscore always
     * separates it from the id that treeNodeClick and printFiles recover.
     */
    private String createNodeId(String id) {
        return UUID.randomUUID().toString().replace("-", "") + "_" + id;
    }

    /**
     * Runs one second after a layout toggle arms the countdown. It takes the node last previewed
     * by a click, or the tree's focused node when none is cached, and raises a click on the tree
     * for that id.
     */
    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(EAFC_COUNTDOWNAP_AP)) {
            TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
            String focusId = this.getView().getPageCache().get(TREE_FOCUS_ID_CACHE);
            focusId = StringUtil.isBlank(focusId) ? treeView.getTreeState().getFocusNodeId() : focusId;
            treeView.treeNodeClick(null, focusId);
        }
    }

    /**
     * Adds three multi-select filter columns to the common conditions, in this order. File type
     * and storage form use the zh_CN captions and values of the combo properties on
     * eafc_volumefile_filter. Invoice type lists every bd_invoicetype row as an item keyed by its
     * id. The search handler reads them back as fpy_file_type, fpy_entity_status and
     * fpy_invoicetype.id.
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        List<FilterColumn> commonColumns = evt.getCommonFilterColumns();//公用的条件
        List<FilterColumn> filterColumns = evt.getSchemeFilterColumns();//本地缓存的方案条件
        //添加文件类型
        CommonFilterColumn fileTypeFilterColumn = new CommonFilterColumn();
        fileTypeFilterColumn.setCaption(new LocaleString("文件类型"));
        fileTypeFilterColumn.setId("fpy_dy_file_type");
        fileTypeFilterColumn.setFieldName("fpy_file_type");
        MainEntityType volumefileEnType = EntityMetadataCache.getDataEntityType("eafc_volumefile_filter");
        ComboProp fileTypeProp = (ComboProp) volumefileEnType.getProperty("fpy_file_type");
        ComboProp entityStatusProp = (ComboProp) volumefileEnType.getProperty("fpy_entity_status");
        List<ComboItem> fileTypeComboItems = fileTypeProp.getComboItems().stream()
                .map(item -> new ComboItem(new LocaleString(item.getName().getLocaleValue_zh_CN()), item.getValue())).collect(Collectors.toList());
        //发票类型
        CommonBaseDataFilterColumn invoiceFilterColumn = new CommonBaseDataFilterColumn();
        invoiceFilterColumn.setCaption(new LocaleString("发票类型"));
        invoiceFilterColumn.setId("fpy_dy_invoicetype");
        invoiceFilterColumn.setFieldName("fpy_invoicetype");
        invoiceFilterColumn.setEntryEntity("bd_invoicetype");
        DynamicObjectCollection queryInvoiceType = QueryServiceHelper.query("bd_invoicetype", "id,name", new QFilter[]{});
        List<ComboItem> invoiceTypeComboItems = queryInvoiceType.stream()
                .map(item -> new ComboItem(new LocaleString(item.getString("name")), item.getString("id"))).collect(Collectors.toList());
        invoiceFilterColumn.setMulti(true);
        invoiceFilterColumn.setComboItems(invoiceTypeComboItems);

        fileTypeFilterColumn.setComboItems(fileTypeComboItems);
        fileTypeFilterColumn.setMulti(true);//设置多选
        commonColumns.add(fileTypeFilterColumn);
        //添加存储形式
        CommonFilterColumn entityStatusFilterColumn = new CommonFilterColumn();
        entityStatusFilterColumn.setCaption(new LocaleString("存储形式"));
        entityStatusFilterColumn.setId("fpy_dy_entity_status");
        entityStatusFilterColumn.setFieldName("fpy_entity_status");

        List<ComboItem> entityStatusComboItems = entityStatusProp.getComboItems().stream()
                .map(item -> new ComboItem(new LocaleString(item.getName().getLocaleValue_zh_CN()), item.getValue())).collect(Collectors.toList());
        entityStatusFilterColumn.setMulti(true);//设置多选
        entityStatusFilterColumn.setComboItems(entityStatusComboItems);
        commonColumns.add(entityStatusFilterColumn);
        commonColumns.add(invoiceFilterColumn);

    }

    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
        afterBindDataEvent.getSource();
    }

    /**
     * Turns the search conditions into one list per dimension of the values the user did not
     * select. These lists go to delNotSelectOther together with a fresh copy of the full tree from
     * ROOT_NODE_KEY_BACK, so every search starts from all nodes. A dimension with no condition or
     * an empty selection removes nothing.
     */
    @Override
    public void click(SearchClickEvent searchClickEvent) {
        QFilter entityStatusQfilter = searchClickEvent.getQFilter("fpy_entity_status");
        QFilter fileTypeQfilter = searchClickEvent.getQFilter("fpy_file_type");
        QFilter invoiceTypeQfilter = searchClickEvent.getQFilter("fpy_invoicetype.id");
        MainEntityType volumefileEnType = EntityMetadataCache.getDataEntityType("eafc_volumefile_filter");
        ComboProp fileTypeProp = (ComboProp) volumefileEnType.getProperty("fpy_file_type");
        ComboProp entityStatusProp = (ComboProp) volumefileEnType.getProperty("fpy_entity_status");
        // 获取树节点信息
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE_KEY_BACK), TreeNode.class);
        List<String> fileTypeList = new ArrayList<>();
        List<String> entityStatusList = new ArrayList<>();
        List<String> invoiceTypeList = new ArrayList<>();
        List<String> fullFileTypeTextList = new ArrayList<>();//文件类型全部
        List<String> fullEntityStatusTextList = new ArrayList<>();//存储形态全部
        fileTypeProp.getComboItems().stream().forEach(item -> fullFileTypeTextList.add(item.getName().getLocaleValue_zh_CN()));
        // Storage forms are compared by combo value, which collectDeleteNodes matches against a
        // node's dto status. File types are compared by zh_CN caption, because they are matched
        // against node text.
        entityStatusProp.getComboItems().stream().forEach(item -> fullEntityStatusTextList.add(item.getValue()));
        //发票类型全部
        List<String> fullInvoiceTypeTextList = QueryServiceHelper.queryPrimaryKeys("bd_invoicetype", new QFilter[]{}, null, 100).stream().map(item -> item.toString()).collect(Collectors.toList());
        if (entityStatusQfilter != null) {
            Object entityStatusVal = entityStatusQfilter.getValue();
            // A single selection arrives as one value and several arrive as a list; both end up as
            // a list. Example: the combo offers values A and B and the user picks A, so B remains
            // in the list and nodes with status B are deleted.
            if (entityStatusVal instanceof String) {
                entityStatusList.add((String) entityStatusVal);
            } else {
                entityStatusList.addAll((List<String>) entityStatusVal);
            }
            if (!entityStatusList.isEmpty()) {
                List<String> tempList = fullEntityStatusTextList.stream()
                        .filter(entityStatusList::contains)
                        .collect(Collectors.toList());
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
                invoiceTypeList.addAll(((List<Long>) tmpVal).stream().map(Object::toString).collect(Collectors.toList()));
            }
            if (!invoiceTypeList.isEmpty()) {
                List<String> tempList = fullInvoiceTypeTextList.stream()
                        .filter(invoiceTypeList::contains)
                        .collect(Collectors.toList());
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
                fileTypeList.add((String) fileTypeVal);
            } else {
                fileTypeList.addAll((List<String>) fileTypeVal);
            }
            if (!fileTypeList.isEmpty()) {
                // Selected file-type values are mapped to their zh_CN captions before removal,
                // because fullFileTypeTextList holds captions.
                List<String> tempList = fileTypeProp.getComboItems().stream()
                        .filter(item -> fileTypeList.contains(item.getValue()))
                        .map(item -> item.getName().getLocaleValue_zh_CN())
                        .collect(Collectors.toList());
                fullFileTypeTextList.removeAll(tempList);
            } else {
                fullFileTypeTextList.clear();
            }
        } else {
            fullFileTypeTextList.clear();
        }
        delNotSelectOther(rootNode, fullFileTypeTextList, fullEntityStatusTextList, fullInvoiceTypeTextList);
    }

    /**
     * Applies the lists to rootNode. Matching ids are collected first for storage form, invoice
     * type and file type, then deleted, so collection never walks a tree that is changing. If the
     * file-type list contains 'eafc_select_2', each cover keeps only children whose id contains
     * 'bank', 'voucherInvoice' or 'voucherAppend'. The pruned root becomes ROOT_NODE_KEY.
     */
    private void delNotSelectOther(TreeNode rootNode, List<String> fullFileTypeTextList, List<String> fullEntityStatusTextList, List<String> fullInvoiceTypeTextList) {
        TreeView treeView = this.getView().getControl(KEY_TREECONTROL);
        Set<String> deleteList = new LinkedHashSet<>();
        for (String text : fullEntityStatusTextList) {
            collectDeleteNodes(deleteList, rootNode, text, 1, 6, 0);//存储形态
        }
        for (String text : fullInvoiceTypeTextList) {
            collectDeleteNodes(deleteList, rootNode, text, 2, 6, 0);//发票类型
        }
        for (String text : fullFileTypeTextList) {
            collectDeleteNodes(deleteList, rootNode, text, 3, 6, 0);//文件类型
        }
        for (String deleteId : deleteList) {
            rootNode.deleteChildNode(deleteId);
        }
        if (fullFileTypeTextList.contains("eafc_select_2")) {
            // 封面下只保留回单、发票、附件节点
            List<TreeNode> children = rootNode.getChildren();
            for (TreeNode child : children) {
                List<TreeNode> children1 = child.getChildren();
                if (!CollectionUtils.isEmpty(children1)) {
                    List<TreeNode> collect = children1.stream().filter(node -> !node.getId().contains("bank") && !node.getId().contains("voucherInvoice") && !node.getId().contains("voucherAppend"))
                            .collect(Collectors.toList());
                    for (TreeNode treeNode : collect) {
                        child.deleteChildNode(treeNode.getId());
                    }
                }
            }
        }
        // The control is emptied and refilled from rootNode. When any cover remains, only the
        // first one is left open, focused and previewed.
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeView.expand(rootNode.getId());
        if (!CollectionUtils.isEmpty(rootNode.getChildren())) {
            TreeNode treeNode = rootNode.getChildren().get(0);
            this.expandAllNode(rootNode, treeView);
            treeView.focusNode(treeNode);
            this.showFirstNode(treeNode);
        }
        this.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * 收集与未选中条件值匹配、需要删除的节点
     *
     * @param deleteList   need delete nodes set
     * @param rootNode     need query
     * @param text         the unselected condition value
     * @param type         1-存储形态 2-发票类型 3-文件类型
     * @param maxLevel     max level to search
     * @param currentLevel current level
     */
    private static void collectDeleteNodes(Set<String> deleteList, TreeNode rootNode, String text, int type, int maxLevel, int currentLevel) {
        if (rootNode == null) {
            return;
        }
        if (maxLevel < currentLevel) {
            return;
        }
        String nodeId = rootNode.getId();
        // A storage-form or invoice-type match adds the node and stops there, since deleting the
        // node also removes its subtree.
        if (type == 1) {// 存储形态，在data中有，删除data等于传入值的节点
            VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(rootNode.getData());
            if (data != null) {
                String entityStatus = data.getEntityStatus();
                if (text.equals(entityStatus)) {
                    deleteList.add(nodeId);
                    return;
                }
            }
        } else if (type == 2) {// 发票类型，在data中有，删除data等于传入值的节点
            VoucherTreeNodeDto data = VoucherTreeNodeDto.parse(rootNode.getData());
            if (data != null) {
                String invoiceType = data.getInvoiceType();
                if (text.equals(invoiceType)) {
                    deleteList.add(nodeId);
                    return;
                }
            }
        } else if (type == 3) {// 文件类型，不在data中，在node的text中，删除text中包含传入值的节点
            // File types match when the label contains the caption, so a caption inside a longer
            // label, including one with a ' (n)' count, also matches. The search still continues
            // into the children of a matched node.
            String nodeText = rootNode.getText();
            if (nodeText.contains(text)) {
                deleteList.add(nodeId);
            }
        }
        List<TreeNode> childrens = rootNode.getChildren();
        if (childrens != null && !childrens.isEmpty()) {
            for (TreeNode treeNode : childrens) {
                collectDeleteNodes(deleteList, treeNode, text, type, maxLevel, currentLevel);
            }
        }
    }

    /**
     * Previews the tax file links of the invoice card. The row is the entry whose seq equals the
     * clicked row index plus one, so index 0 selects seq 1. For the six PDF, OFD and XML URL
     * fields with suffix _26 or _27, a non-empty URL is resolved through the file service and
     * shown like a tree file. Other fields are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys()).filter(data -> data.getInt("seq") == evt.getRowIndex() + 1).collect(Collectors.toList()).get(0);
        // 附件 超链接点击
        switch (key) {
            case "eafc_tax_pdf_url_26":
            case "eafc_tax_ofd_url_26":
            case "eafc_tax_xml_url_26":
            case "eafc_tax_pdf_url_27":
            case "eafc_tax_ofd_url_27":
            case "eafc_tax_xml_url_27": {
                String fileUrl = rowData.getString(key);
                if (StringUtil.isNotEmpty(fileUrl)) {
                    // 处理 附件预览
                    String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
                    showImage(realPath, StringUtils.substringAfterLast(realPath, "."));
                }
                break;
            }
            default:
                break;
        }


    }
}
