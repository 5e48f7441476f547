/*
 * Lists the files held in one archive box and lets the user move selected files out of it.
 * afterCreateNewData caches the launch parameters menu and archiveBoxId in the page cache, and
 * setFilter reads the cached menu to decide whether to narrow the list to that box. itemClick
 * sends the apart button to confirmDelete, which checks the selection and box status, caches the
 * box's current file count and opens a confirmation. confirmCallBack reads that cached count back.
 * When every file is selected it unbinds them, deletes the box in one transaction and closes the
 * parent; otherwise it unbinds, recounts the box and refreshes both views.
 */
package kd.eafc.fr.formplugin.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 盒内文件列表，支持将文件移出盒子
 */
public class BillFRSearchFileStoreListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(BillFRSearchFileStoreListPlugin.class);
    /**
     * Key of a toolbar control that is hidden whenever the page is opened in box mode.
     */
    private final static String EXPORT = "eafc_baritemap";
    /**
     * Links the dialog opened in confirmDelete to the branch in confirmCallBack that moves the
     * files.
     */
    private final static String DELETE_FILE_CALLBACK_ID = "DELETE_FILE_CALLBACK_ID";

    /**
     * In box mode (menu equals FileListMode) hides the filter panel and two buttons, so the user
     * cannot change the box filters that setFilter applies.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs evt) {
        super.filterContainerInit(evt);
        //判断是否是从"盒子列表页面"跳转过来的
        Object menu = this.getView().getFormShowParameter().getCustomParam("menu");
        if(StringUtil.isNotEmpty(menu) && "FileListMode".equals(menu.toString())) {
            //隐藏过滤面板及相关按钮
            this.getView().setVisible(false, "filtercontainerap", EXPORT, "eafc_appraise_but");
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

        IPageCache page = this.getView().getPageCache();
        //获取有权限的组织id
        HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds("eafc_store", "eafc_base_bill", "47150e89000000ac");
        List<Long> permOrgs = permOrgResult.getHasPermOrgs();
        //判断是否是从"盒子列表页面"跳转过来的
        if(StringUtil.isNotEmpty(page.get("menu")) && "FileListMode".equals(page.get("menu"))) {
            //从页面参数中取出boxId
            Object archiveBoxId = this.getView().getFormShowParameter().getCustomParam("archiveBoxId");
            // The box is loaded to copy its business type number into the filter; in box mode
            // archiveBoxId must be present, or parseLong and the box lookup cannot succeed.
            DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(archiveBoxId, "eafc_voucher_soft_box");
            //按盒子过滤  eafc_box
            event.addCustomQFilter(new QFilter("eafc_box", "=",  Long.parseLong(archiveBoxId.toString())));
            event.addCustomQFilter(new QFilter("eafc_business.number", "=", boxObj.getString("eafc_business.number")));
            event.addCustomQFilter(new QFilter("eafc_arcorg.id", "in", permOrgs));
            event.addCustomQFilter(new QFilter("eafc_entity_status", "=", EafcBaseBillConstant.EntityStatus.VAR_2.getValue()));
            // Highest box serial first, so the most recently boxed file is listed at the top.
            event.setOrderBy("fpy_box_serial desc");
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void afterCreateNewData(EventObject event) {

        super.afterCreateNewData(event);

        Object menu = this.getView().getFormShowParameter().getCustomParam("menu");
        //从页面参数中取出boxId
        Object archiveBoxId = this.getView().getFormShowParameter().getCustomParam("archiveBoxId");
        //将boxId缓存在page中
        this.getPageCache().put("boxId", archiveBoxId == null ? null : archiveBoxId.toString());
        //将menu缓存到page
        this.getView().getPageCache().put("menu", (String) menu);
        //判断是否是从"盒子列表页面"跳转过来的
        if(StringUtil.isNotEmpty(menu) && "FileListMode".equals(menu)) {
            //隐藏相关按钮
            this.getView().setVisible(false, EXPORT, "eafc_appraise_but");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // Only the apart-file item is handled; every other key falls through after
        // super.itemClick.
        switch (key) {
            case "eafc_apart_file":
                confirmDelete();
                break;
        }
    }

    /**
     * 执行删除前做二次确认
     */
    private void confirmDelete() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification("请选择一条数据!");
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        Object archiveBoxId = this.getView().getFormShowParameter().getCustomParam("archiveBoxId");
        DynamicObject[] bills = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        for (DynamicObject bill : bills){
            if("2".equals(bill.getString("fpy_storage_status"))){
                this.getView().showTipNotification("存在文件已出库，不允许拆件");
                return;
            }
        }
        //若盒子已出库，则不允许拆件
        if(ORM.create().exists("eafc_voucher_soft_box", new QFilter("id", "=", Long.parseLong(archiveBoxId.toString())).and("fpy_storage_status", "=", "2").toArray())){
            this.getView().showTipNotification("该盒子已出库，不允许拆件");
            return;
        }
        //若盒子已上架，则不允许拆件
        if(ORM.create().exists("eafc_voucher_soft_box", new QFilter("id", "=", Long.parseLong(archiveBoxId.toString())).and("eafc_box_status", "=", "1").toArray())){
            this.getView().showTipNotification("该盒子已上架，不允许拆件");
            return;
        }
        // Loads only the ids of every bill bound to the box, including rows the current filters
        // hide. The count is cached as text because confirmCallBack has to compare against it.
        DynamicObject[] boxFiles = BusinessDataServiceHelper.load("eafc_base_bill", "id", new QFilter[]{new QFilter("eafc_box", "=", Long.parseLong(archiveBoxId.toString()))});
        this.getView().getPageCache().put("boxFileSize",String.valueOf(boxFiles.length));
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(DELETE_FILE_CALLBACK_ID, this);
        //如果选择的数据等于盒子的全部文件，则要给出提示盒子被拆件后会自动解绑盒号
        if(selectedRows.size() == boxFiles.length){
            this.getView().showConfirm("此操作会将文件移出盒子,并自动解绑盒号，确定要执行吗？",
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBackListener);
        }else{
            this.getView().showConfirm("此操作会将文件移出盒子,确定要执行吗？",
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBackListener);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // The selection is read again when the dialog closes, not carried over from confirmDelete.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        long boxFileSize =  Long.parseLong(this.getView().getPageCache().get("boxFileSize"));
        String boxId = this.getView().getPageCache().get("boxId");
        //执行移出操作
        if (DELETE_FILE_CALLBACK_ID.equals(callBackId) && result.getValue() == MessageBoxResult.Yes.getValue()) {
            //如果要拆选的件数和盒子的原有件数一样就统一解绑盒号
            if(boxFileSize == selectedRows.size()) {
                //开启事务
                try(TXHandle t = TX.required("deleteBox")){
                    try {
                        removeFile(selectedRows.getPrimaryKeyValues());
                        this.removeBox(Long.parseLong(boxId));
                        // On success the parent view hands true back to its own parent and closes,
                        // because the box it showed has been deleted.
                        this.getView().getParentView().returnDataToParent(true);
                        this.getView().getParentView().close();
                        this.getView().sendFormAction(this.getView().getParentView());
                    }catch (Exception ex){
                        t.markRollback();
                        logger.error("解绑盒号失败，解绑对象的id为{}，报错信息{}",boxId,ex);
                        this.getView().showErrorNotification("解绑盒号失败," + ex.getMessage());
                    }
                }

            }else {
                // The partial branch runs without an explicit transaction, so an error after
                // removeFile leaves the files unbound even though the count is not updated.
                try {
                    //移出盒子
                    removeFile(selectedRows.getPrimaryKeyValues());
                    // Recounts after the unbinding. For example, 5 files with 2 moved out leaves
                    // eafc_billcount at 3.
                    UpdateBoxVolumeBillCount(Long.valueOf(boxId));
                    this.getView().showSuccessNotification("操作成功");
                    // The box is reloaded after the save so the parent receives the stored count.
                    DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
                    updateBoxInfo(this.getView().getParentView(), boxObj);
                    this.getView().sendFormAction(this.getView().getParentView());
                    // The removed rows drop out after the refresh because they no longer match the
                    // eafc_box filter.
                    PageUtils.refreshList((IListView) this.getView());
                } catch (Exception ex) {
                    this.getView().showErrorNotification("操作失败:" + ex.getMessage());
                }
            }
        }
    }

    /**
     * 刷新盒子信息
     * @param parentView 父页面
     * @param boxObj 盒子信息
     */
    private void updateBoxInfo(IFormView parentView, DynamicObject boxObj){
        parentView.getModel().setValue("eafc_book", boxObj.getLong("eafc_book"));
        parentView.getModel().setValue("eafc_billcount", boxObj.getLong("eafc_billcount"));
    }

    /**
     * 移出文件,做解绑操作
     * @param pkValue
     */
    private void removeFile(Object[] pkValue){
        //判断文件是票据还是业务单据
        String entityType = "eafc_base_bill";
        DynamicObject[] invoices = BusinessDataServiceHelper.load(pkValue, EntityMetadataCache.getDataEntityType("eafc_invoice"));
        if(invoices.length!=0){
            entityType = "eafc_invoice";
        }
        DynamicObject[] baseBills = BusinessDataServiceHelper.load(pkValue, EntityMetadataCache.getDataEntityType(entityType));
        //逐条进行解绑操作
        Arrays.stream(baseBills).forEach(billObj -> {
            billObj.set("eafc_box", 0L);
            billObj.set("eafc_box_no", "");
            billObj.set("eafc_box_status", "1");
            billObj.set("fpy_box_user", null);
            billObj.set("fpy_box_date", null);
            billObj.set("fpy_box_serial", 0);
        });
        //同步盒与票据的信息
        VolumeUtil.syncBaseBillData(baseBills);
    }

    /**
     * 回收盒号并删除盒子
     * @param boxId
     */
    private void removeBox(Long boxId){
        List<Long> boxIds = new ArrayList<>();
        boxIds.add(boxId);
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        // The mapping converts each Long to text and back, so the list passed on holds the same
        // single id.
        metaGen.removeArchiveBoxNums(boxIds.stream().map(item -> Long.parseLong(item.toString())).collect(Collectors.toList()));
        DeleteServiceHelper.delete("eafc_voucher_soft_box", new QFilter[]{new QFilter("id", "in", boxIds.toArray())});
    }

    /**
     * 更新盒下的票据数量
     * 进行了解绑部分操作，所以盒中的件数也要更新
     * @param boxId
     */
    private void UpdateBoxVolumeBillCount(Long boxId){
        DynamicObject[] boxBill = BusinessDataServiceHelper.load("eafc_base_bill", "id", new QFilter[]{new QFilter("eafc_box", "=", boxId)});
        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        //件数更新为盒中票据数量
        boxObj.set("eafc_billcount", boxBill.length);
        SaveServiceHelper.update(boxObj);
    }

    /**
     * @return 直接拿到查询组织下有权限的组织
     */
    private List<Long> getPermittedOrgs(){
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId);
        return userHasPermOrgs.getHasPermOrgs();
    }

}
