/*
 * Backs a voucher search list that can run on its own or as a picker opened by another view,
 * depending on the custom parameters "parentViewId", "selectdata", "orgId" and "billstatus" in its
 * show parameter. Every query is limited to data status "5", and in picker mode with an org also
 * to that org, whose value is pushed into the common org filter's defaults and choices. Toolbar
 * clicks flip the eafc_baritemap2/eafc_baritemap3 pair and show or hide the non-header grid
 * columns through setControlView. Other clicks open voucher detail tabs, hand selected keys back
 * to the parent view, or dispatch a realtime background job that exports attachments.
 * getUnifiedAccessSwitch picks which detail form opens.
 */
package kd.eafc.fr.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fr.task.VoucherDownloadTask;

import org.apache.commons.lang.StringUtils;

/**
 * 凭证检索列表界面插件
 */
public class VoucherRetrievalListPlugin extends AbstractCommonListPlugin {

    private static final Log logger = LogFactory.getLog(VoucherRetrievalListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Runs before the form opens, so the list always shows this caption whoever opens it.
        formShowParameter.setCaption("凭证检索");
    }

    /**
     * 单击事件注册
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("eafc_baritemap3", "eafc_baritemap2"); //返回
    }

    /**
     * 页面初始化
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        ListView listView = (ListView) this.getView();
    }

    /**
     * 初始化过滤条件
     *
     * @param e
     */
    public void setFilter(SetFilterEvent e) {
        // Applied in every mode, so rows whose eafc_data_stauts is not the string "5" never
        // appear.
        e.addCustomQFilter(new QFilter("eafc_data_stauts", "=", "5"));
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        // The org restriction needs both parameters; filterContainerInit checks the same pair, so
        // the query and the default org filter stay in step.
        if (null !=selectdata && null !=orgId){
            e.addCustomQFilter(new QFilter("eafc_arcorg", "=", orgId));
        }
    }

    /**
     * 其他方法--点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 显示附件下载功能
        if (StringUtils.equals("eafc_baritemap2", evt.getItemKey())) {
            // Show mode: swaps the visible button to eafc_baritemap3 and makes every non-header
            // column visible.
            this.getView().setVisible(true, "eafc_baritemap3");
            this.getView().setVisible(false, "eafc_baritemap2");
            boolean isView = true;//是否显示可见性
            setControlView(isView);
        }
        //导出附件
        if (StringUtils.equals("eafc_output_file", evt.getItemKey())) {
            outPutFile();
        }
        //返回
        if (StringUtils.equals("eafc_baritemap3", evt.getItemKey()) || StringUtils.equals("eafc_refresh", evt.getItemKey())) {//刷新
            // Return and refresh both restore the hidden state that filterContainerInit also sets.
            this.getView().setVisible(false, "eafc_baritemap3");
            this.getView().setVisible(true, "eafc_baritemap2");
            boolean isView = false;//是否显示可见性
            setControlView(isView);
        }
        //跳转列表
        if (StringUtils.equals("eafc_baritemap", evt.getItemKey())){

            ((IListView) this.getView()).getListModel();
            IListView listV = (IListView) this.getView();
            ListSelectedRowCollection rows = listV.getSelectedRows();
            // More than 100 selected rows stops here with a tip; exactly 100 rows pass.
            if (rows.size() > 100) {
                getView().showTipNotification("一次勾选不能超过10条数据");
                return;
            }

            List<String> voucherIdList = new ArrayList<>();
            for (ListSelectedRow row : rows) {
                // Keys are turned into strings, so the detail form gets a List<String> under
                // "voucherId", in selection order.
                voucherIdList.add(row.getPrimaryKeyValue().toString());
            }
            FormShowParameter billShowParameter = new FormShowParameter();
            // The form opened is eafc_voucher_view only when the switch value is "1"; a missing
            // config row yields "2", so it opens eafc_voucher_details.
            billShowParameter.setFormId(StringUtils.equals(getUnifiedAccessSwitch(),"1")?"eafc_voucher_view":"eafc_voucher_details"); //打开凭证明细界面
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            billShowParameter.setCustomParam("voucherId", voucherIdList);
            this.getView().showForm(billShowParameter);
        }

        //选定凭证
        if (StringUtils.equals("eafc_select_ok", evt.getItemKey())){
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // With nothing selected the view stays open and nothing goes back to the parent.
            if (CollectionUtils.isEmpty(selectedRows)) {
                return ;
            }
            Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
            // Without parentViewId the list was not opened as a picker, so the button does
            // nothing.
            if (null != parentViewId){
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();//获取选中的凭证集合
                this.getView().returnDataToParent(primaryKeyValues);
                this.getView().close();
            }
        }
    }

    /**
     * 导出凭证附件
     */
    private void outPutFile() {
        ListSelectedRowCollection selectedRows = getSelectedRows();

        Object[] voucherIds = selectedRows.getPrimaryKeyValues();
        // 50000 keys are accepted; 50001 or more show a tip and no job is created.
        if(voucherIds.length>50000)
        {
            getView().showTipNotification(ResManager.loadKDString("选择数据不能超过50000行","calcAgain","lms-FrChr-expfee"));
            return;
        }

        createExportFileTask(voucherIds);
        // Shown once dispatch returns; the export itself runs later in the scheduled task.
        getView().showSuccessNotification("下载任务创建成功，用户可进入档案管理-下载管理下可查看");
    }

    /**
     * 创建导出文件任务
     *
     * @param voucherIds
     * @return
     */
    private String createExportFileTask(Object[] voucherIds) {
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<>();

        // The map carries the selected keys, the acting user, a fixed form id, this list's bill
        // form id and the current org to the task class set below.
        taskParams.put("PARAM_VOUCHERIDS", voucherIds);
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());

        taskParams.put("PARAM_FORMID", "eafc_voucher");
        IListView sourcelist = (IListView) this.getView();
        String billFormId = sourcelist.getBillFormId();
        taskParams.put("PARAM_BILL_FORMID", billFormId);
        taskParams.put("PARAM_ORG_ID", context.getOrgId());

        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();

        JobInfo jobInfo = new JobInfo();
        // The request user id is parsed as a long; a non-numeric id would throw
        // NumberFormatException before dispatch.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("eafr_voucher_download_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherDownloadTask.class.getName());
        // Realtime type with concurrent runs allowed, so each export click dispatches its own job
        // even while an earlier one is still running.
        jobInfo.setRunConcurrently(true);
        //调用作业服务
        taskId = ScheduleServiceHelper.dispatch(jobInfo);
        return taskId;
    }

    @Override
    public void afterCreateNewData(EventObject e){

        // eafc_baritemap3 starts hidden in both modes.
        this.getView().setVisible(false, "eafc_baritemap3");
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId){
            // Picker mode hides the button that opens the detail list.
            this.getView().setVisible(false, "eafc_baritemap");  //业务场景
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            // When selectdata is also given, only the select button stays among these controls;
            // the attachment and refresh buttons are hidden.
            if (null !=selectdata){
                this.getView().setVisible(false, "eafc_appraise_but");  //整体评价
                this.getView().setVisible(true, "eafc_select_ok");  //选定

                this.getView().setVisible(false, "eafc_baritemap1");  //凭证附件下载管理
                this.getView().setVisible(false, "eafc_baritemap2");
                this.getView().setVisible(false, "eafc_baritemap3");
                this.getView().setVisible(false, "eafc_output_file");  //导出附件
                this.getView().setVisible(false, "eafc_refresh");
            }
        }else {
            // Outside picker mode the select button has no parent to return to, so it is hidden.
            this.getView().setVisible(false, "eafc_select_ok");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Each filter init resets to the hidden-column state, matching the return/refresh click.
        this.getView().setVisible(false, "eafc_baritemap3");
        this.getView().setVisible(true, "eafc_baritemap2");
        boolean isView = false;//是否显示可见性
        setControlView(isView);

        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        if (null !=selectdata && null !=orgId){
            this.getView().setVisible(false, "eafc_baritemap2"); //隐藏 附件下载管理
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                //  主组织是公共字段  org
                if (!(filterColumn.getFieldName().contains("org") || filterColumn.getFieldName().contains("eafc_org"))) {
                    continue;
                }
                // The default is the org id as a string, e.g. orgId 1001 gives "1001".
                filterColumn.setDefaultValue(String.valueOf(orgId));
                if (filterColumn instanceof CommonFilterColumn) {
                    CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                    List<ComboItem> comboItemList = common.getComboItems();
                    // A column with no combo items is left as it is.
                    if (comboItemList.isEmpty()){
                        continue;
                    }
                    // Keeps only the item whose value equals orgId as a long, e.g. orgId 1001
                    // keeps "1001"; a non-numeric item value or orgId throws
                    // NumberFormatException.
                    List<ComboItem> filterItems = comboItemList.stream()
                            .filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + ""))
                            .collect(Collectors.toList());

                    common.setComboItems(filterItems);
                }
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args){
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            String billstatus = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
            // In picker mode links work only when billstatus is "3"; any other value, including
            // null, returns without cancelling args.
            if ("3".equals(billstatus)) {
                //可查看
            } else {
                return ;
            }
        }
        String fieldName = args.getFieldName();
        switch (fieldName){
            case "eafc_vouchernum":
                FormShowParameter formShowParameter = new FormShowParameter();
                ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
                // Looks for the selected row whose row key equals the clicked index; if the
                // clicked row is not among the selected rows, get() throws NoSuchElementException.
                Object voucherId = selectedRows.stream().filter(v -> v.getRowKey() == args.getRowIndex())
                        .map(v -> v.getPrimaryKeyValue()).findFirst().get();
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(StringUtils.equals(getUnifiedAccessSwitch(),"1")?"eafc_voucher_view":"eafc_voucher_details"); //打开凭证明细界面
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setStatus(OperationStatus.VIEW);
                // Sends a one-element string list, the same shape the toolbar path builds for many
                // rows.
                billShowParameter.setCustomParam("voucherId", Arrays.asList(voucherId.toString()));
                this.getView().showForm(billShowParameter);
                // Cancelling stops the list's own link handling, so only the detail tab opens.
                args.setCancel(true);
                break;
        }
    }

    /**
     * 包装数据后触发事件
     *
     * @param e
     */
    public void packageData(PackageDataEvent e) {
        // Called per column; a null source means there is no column key to match.
        ColumnDesc column = (ColumnDesc) e.getSource();
        if (column == null) {
            return;
        }
        //期间
        if (StringUtils.equals("eafc_period", column.getFieldKey())) {
            Object[] values = (Object[]) e.getFormatValue();
            // Null or short values, three characters or fewer, are left as given.
            if (values[0] == null || values[0].toString().length() <= 3) {
                return;
            }
            String parseTime = values[0].toString();
            // Only the first element of the formatted values is rewritten, to the yyyy-MM pattern
            // by way of DateUtils.
            values[0] = DateUtils.formatDate(DateUtils.parseDate(parseTime), "yyyy-MM");
        }
    }

    /**
     * 设置控件可见性
     *
     * @param isShow
     */
    public void setControlView(boolean isShow) {
        //控制可见性
        int show = 0;//是否显示可见性 0不显示 63显示
        if (isShow) {
            show = 63;
        }
        BillList billList = this.getControl("billlistap");
        List<IListColumn> columns = billList.getShowListColumns();
        for (IListColumn column : columns) {
            String listFieldKey = column.getListFieldKey();
            boolean isHeader = column.isHeaderField();
            // Header fields keep their visibility; only non-header columns get the shown or hidden
            // value.
            if (!isHeader) {
                column.setVisible(show);
            }

        }
        // The grid is refreshed so the changed column visibility is rendered.
        this.getView().updateView("billlistap");
    }

    private String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        // Reads from cache the global parameter row whose eafc_configkey is
        // "unified_access_switch".
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        //统一接入开关 1=开
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        // With no row, "2" is returned, so both callers open eafc_voucher_details.
        return "2" ;
    }
}
