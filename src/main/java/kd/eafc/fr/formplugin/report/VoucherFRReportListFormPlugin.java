/*
 * Drives a voucher search report: it sets toolbar visibility by how the form was opened, trims
 * period values for display, and routes hyperlink clicks and toolbar items to the matching action.
 * Every action finds its record through the row's "eafc_bill_fid_c" value. When the custom params
 * "parentViewId" and "selectdata" are present, the form works as a picker: it narrows the org
 * filter to "arcOrgId" and hands the chosen ids back to the parent view. Downloads are not built
 * here; the selected ids are sent to a realtime scheduled job that runs VoucherDownloadTask.
 */
package kd.eafc.fr.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;
import kd.eafc.fr.task.VoucherDownloadTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements HyperLinkClickListener so that registerListener can add this instance to the report
 * list's hyperlink handlers.
 */
public class VoucherFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    private static final String CONDITION_FIELD = "eafc_archivenum_c";
    private static final String MERGECOLUM = "eafc_archivenum_c";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, "configurereport");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object customParam = showParameter.getCustomParam("CUS_TYPE_1");
        Object parentViewId = showParameter.getCustomParam("parentViewId");
        // A parent view id means another view opened this one; "selectdata" on top of it switches
        // to pick mode, which leaves the confirm button as the main action. With a parent but no
        // "selectdata", no item is changed here.
        if(null != parentViewId) {
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                getView().setVisible(false, "eafc_batch_view");
                getView().setVisible(false, "eafc_show_otherinfo");
                getView().setVisible(false, "exportexcel");
                getView().setVisible(false, "refresh");
                getView().setVisible(false, "configurereport");
                getView().setVisible(false, "close");
                getView().setVisible(true, "eafc_select_ok");
            }
        } else{
            getView().setVisible(false, "eafc_select_ok");
        }
        // Runs after the branch above, so this form type hides the confirm button even in pick
        // mode.
        if ("fpy_fr_report_dy_form".equals(customParam)) {
            getView().setVisible(false, "eafc_select_ok");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption("凭证检索");
    }

    @Override
    public void setSortAndFilter(final List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // Turns on filter and sort for every column, whatever the base class set before.
        for (final SortAndFilterEvent event : allColumns) {
            event.setFilter(true);
            event.setSort(true);
        }
    }

    /**
     * Only the "eafc_period_c" column is changed: the first formatted value is rewritten in place
     * without its last three characters, so a 10-character value keeps 7. A value shorter than
     * three characters would make substring throw.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source == null) {
            return;
        } else {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {
                Object[] values =(Object[]) packageDataEvent.getFormatValue();
                if(null != values) {
                    String parseTime = values[0].toString();
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Hyperlink handling is added only when the list control exists; toolbar clicks always go
        // to itemClick.
        ReportList list = getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        addItemClickListeners("toolbarap");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        // The row is read before the switch, so this lookup runs for every linked field, including
        // those that do nothing.
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        switch (key) {
            case "eafc_vouchernum_c":
                break;
            case "eafc_file_code_c":
                FormShowUtil.showVoucherOfId(rowData.getString("eafc_bill_fid_c"), this.getView());
                break;
            case "eafc_shelf_location_obj_c":
                // toString needs a non-null bill id on the row; a null value throws
                // NullPointerException.
                Object eafcBillFidC = rowData.get("eafc_bill_fid_c");
                FormShowUtil.showStoreManageByBillId(this, eafcBillFidC.toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                List<Object> pkIds = Lists.newArrayList();
                // The batch view, download and confirm cases below each read the selected row
                // indexes and map each one to the row's "eafc_bill_fid_c".
                int[] rows = reportList.getEntryState().getSelectedRows();
                if(rows.length == 0){
                    this.getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }
                for(int i = 0; i < rows.length; i ++){
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid_c"));
                }
                final FormShowParameter billShowParameter = new FormShowParameter();
                // The whole id list goes under "voucherId" to the detail form, which opens in a
                // new main tab.
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds indexes shifted up by one from the range: 3 records give {1, 2, 3}.
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_output_file":
                List<Object> voucherIds = Lists.newArrayList();
                int[] outputRows = reportList.getEntryState().getSelectedRows();
                if(outputRows.length == 0){
                    this.getView().showTipNotification("请勾选要下载的数据");
                    return;
                }
                for(int i = 0; i < outputRows.length; i ++){
                    voucherIds.add(reportList.getReportModel().getRowData(outputRows[i]).get("eafc_bill_fid_c"));
                }
                outPutFile(voucherIds);
                break;
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // An empty selection leaves the form open with no message.
                if(backRows.length == 0){
                    return;
                }

                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                // Ids are returned in selection order, and the form closes only after the data is
                // handed to the parent.
                if(null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid_c");
                    }
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if ("viewitem".equals(optKey)) {
            ReportList reportList = this.getView().getControl("reportlistap");
            // The focused row index is kept in the entry state under "row"; when no row has focus
            // the operation does nothing.
            Object focusRow = reportList.getEntryState().getState().get("row");
            if (focusRow == null) {
                return;
            }
            // The cast unboxes the stored value, so it must be an Integer.
            int selectedRow = (int) focusRow;
            showVoucherItem(reportList.getReportModel().getRowData(selectedRow).get("eafc_bill_fid_c"));
        }
    }

    /**
     * Opens the item form as a modal dialog for one voucher id, not a list.
     */
    private void showVoucherItem(Object voucherId) {
        final FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_fr_viewitem");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setCustomParam("voucherId", voucherId);
        this.getView().showForm(billShowParameter);
    }

    private void outPutFile(List<Object> voucherIds) {
        // Allows at most 50000 ids: 50000 passes, 50001 shows the localized tip and stops.
        if(voucherIds.size() > 50000){
            getView().showTipNotification(ResManager.loadKDString("选择数据不能超过50000行", "calcAgain",
                    "lms-FrChr-expfee", new Object[0]));
            return ;
        }
        JSONArray voucherArr =new JSONArray();
        // Ids are turned into Longs before they go into the JSON array sent to the job.
        voucherArr.addAll(CollectionUtil.convertToLongList(voucherIds));
        createExportFileTask(voucherArr);
        this.getView().showSuccessNotification("下载任务创建成功，用户可进入档案管理-下载管理下可查看");
    }

    /**
     * Builds the job parameters: selected ids, acting user, a fixed form id, this report's entity
     * id and the current org. The job runs as the current user under the form's service app and
     * may run alongside other runs.
     */
    private String createExportFileTask(JSONArray voucherIds) {
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("PARAM_VOUCHERIDS", voucherIds);
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        taskParams.put("PARAM_FORMID", "eafc_voucher");
        String billFormId = ((ReportView) this.getView()).getEntityId();
        taskParams.put("PARAM_BILL_FORMID", billFormId);
        taskParams.put("PARAM_ORG_ID", context.getOrgId());
        String routeAppId = getView().getFormShowParameter().getServiceAppId();
        JobInfo jobInfo = new JobInfo();
        // Parsing the user id string to a long throws NumberFormatException if it is not numeric.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("eafr_voucher_download_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherDownloadTask.class.getName());
        jobInfo.setRunConcurrently(true);
        // The initial "0" is replaced by whatever dispatch returns.
        taskId = ScheduleServiceHelper.dispatch(jobInfo);
        return taskId;
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        // The filter is narrowed only when both "selectdata" and "arcOrgId" were passed.
        if (null != selectdata && null != orgId ) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for(FilterColumn filterColumn : commonFilterColumns){
                // Any common filter whose field name contains "org" gets the org id as its
                // default.
                if(filterColumn.getFieldName().contains("org")){
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if(filterColumn instanceof CommonFilterColumn){
                        CommonFilterColumn common = (CommonFilterColumn)filterColumn;
                        //获取所有的下拉项
                        List<ComboItem> comboItemList = common.getComboItems();
                        // With no combo items there is nothing to narrow, so the next filter is
                        // processed.
                        if(comboItemList.isEmpty()){
                            continue;
                        }
                        // Keeps only items whose numeric value equals the org id: org 100 with
                        // items "100" and "200" leaves only "100". A non-numeric item value throws
                        // NumberFormatException.
                        List<ComboItem> filterItems =
                            comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }
}
