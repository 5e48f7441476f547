/*
 * Drives a report list form: it decides which toolbar items are visible, shortens the period
 * column text, turns hyperlink cells into navigation to detail, batch-view or storage forms, and
 * handles toolbar actions. Custom params on the show parameter (parentViewId, selectdata,
 * billstatus, arcOrgId) steer most branches. A caller that opens this form to pick records must
 * pass parentViewId and selectdata to get the confirm item, and arcOrgId to pin the organization
 * filter. Every row action keys on the eafc_bill_fid field of the report row.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.report.ReportList;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 功能：会计档案保管清册检索表单插件
 * </p>
 *
 */
public class ArchivedListFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    /**页面可见性*/
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The configure-report item is hidden in every mode; the remaining visibility depends on
        // how the form was opened.
        getView().setVisible(false,"configurereport");
        // With parentViewId and selectdata, the browse, export, refresh and close items are hidden
        // and only eafc_select_ok is shown, turning the form into a picker; with parentViewId but
        // no selectdata nothing else changes.
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId){
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata){
                getView().setVisible(false,"eafc_batch_view");
                getView().setVisible(false,SHOW_DETAIL_KEY);
                getView().setVisible(false,"exportexcel");
                getView().setVisible(false,"refresh");
                getView().setVisible(false,"eafc_baritemap");
                getView().setVisible(false,"close");
                getView().setVisible(true,"eafc_select_ok");
            }
        }else{
            // A standalone opening has no parent to return rows to, so the confirm item is hidden.
            getView().setVisible(false,"eafc_select_ok");
        }
    }
    /**设置打开的表单标题*/
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption("会计档案保管清册检索");

    }
    /**报表列表数据翻译监听， 格式化会计期间列的值*/
    public void packageData(PackageDataEvent packageDataEvent) {
        // Only the eafc_period_c column is changed; every other column keeps its formatted value.
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c",key)){
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if (null != values){
                    // Drops the last three characters of the first formatted value, so a
                    // ten-character value keeps its first seven.
                    String parseTime = values[0].toString();
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
        }

    }

    /**注册监听*/
    @Override
    public void registerListener(EventObject e) {
        // The hyperlink listener is added only when the reportlistap control exists, while the
        // toolbar listener is always added so itemClick receives toolbarap clicks.
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**单元格超链接监听*/
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 从父页面打开且单据状态不为3时不可跳转
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        // When opened from a parent, links do nothing unless billstatus is exactly "3"; a missing
        // billstatus also blocks them.
        if (null != parentViewId){
            String billstatus = (String) getView().getFormShowParameter().getCustomParam("billstatus");
            if(!"3".equals(billstatus)){
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList)evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        // eafc_bill_fid is read as text for the batch-view and storage forms and as a long for the
        // detail form; fields other than the three cases do nothing.
        String pkId = rowData.getString("eafc_bill_fid");
        switch (key){
            case "eafc_period_c":
                FormShowUtil.showSingleFileOfBaseBillId("查看详情",rowData.getLong("eafc_bill_fid"),this.getView());
                break;
            case "eafc_file_code_c":
                FormShowUtil.showBatchViewByBillId(this, pkId);
                break;
            case "eafc_shelf_location_obj_c":
                FormShowUtil.showStoreManageByBillId(this, pkId);
                break;
        }
    }

    /**工具栏监听*/
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey){
            // 批量调阅：勾选多条档案记录后，批量展示被调阅档案记录明细
            case "eafc_batch_view":List<Object> pkIds = Lists.newArrayList();
                // With no selected rows the user is asked to tick rows and no form opens.
                int[] rows = reportList.getEntryState().getSelectedRows();
                if (rows.length==0){
                    this.getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }
                // Collects eafc_bill_fid of each selected row in selection order; the whole list
                // goes to the detail form as voucherId, opened in a new main tab.
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                //页面以新标签页打开。
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 传入选中记录的主键
                billShowParameter.setCustomParam("voucherId",pkIds);
                this.getView().showForm(billShowParameter);
                break;
            // 全选：点击全选，选中列表所有记录
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds the indexes 1 to totalRecords, so three records give [1, 2, 3], and
                // passes them to selectRows.
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();
                reportList.selectRows(array,1);
                break;
            case "selectall_cancel":
                // Clearing the entry state drops every selection.
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // Confirm returns nothing and leaves the form open when no row is selected.
                if (backRows.length == 0){
                    return;
                }
                Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
                // Rows are returned only when parentViewId is set; the array holds eafc_bill_fid
                // values in selection order, and the form closes right after returning them.
                if (null != parentViewId){
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    getView().returnDataToParent(primaryKeyValues);
                    getView().close();
                }
                break;
        }
    }

    /**根据载入的机构默认查询条件*/
    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        // The organization default applies only when both selectdata and arcOrgId were passed.
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Any common filter column whose field name contains "org" gets arcOrgId as its
                // text default.
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // A combo column with no items is left unchanged.
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Keeps only combo items whose numeric value equals arcOrgId, so with
                        // items 100 and 200 and arcOrgId 100 only 100 remains, and the user cannot
                        // pick another organization.
                        List<ComboItem> filterItems = comboItemList.stream()
                                .filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + ""))
                                .collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }
}
