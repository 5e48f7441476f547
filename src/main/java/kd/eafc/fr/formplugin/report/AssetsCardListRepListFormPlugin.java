/*
 * Drives a report list form. It sets toolbar visibility by opening mode, shortens the period
 * column text, maps three hyperlink columns to detail, batch-view and storage forms, and handles
 * batch view, select all, clear and confirm actions. The show parameter's custom params
 * parentViewId, selectdata, billstatus and arcOrgId decide which branches run. Every row action
 * reads the eafc_bill_fid field of the report row, so the list's data must carry that column.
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
 * 功能：资产清单检索表单插件
 * </p>
 */
public class AssetsCardListRepListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    /**
     * 初始化各种控件、按钮的可见性
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Configure-report is hidden in every mode.
        this.getView().setVisible(false, "configurereport");
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // Select all is hidden whenever the form is opened from a parent, whether or not
        // selectdata was passed.
        if (null != parentViewId) {
            this.getView().setVisible(false, "selectall");
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            // With selectdata too, browse, export, refresh and close items are hidden and only the
            // confirm item is shown, so the form acts as a picker.
            if (null != selectdata) {
                // 实现选择功能
                this.getView().setVisible(false, "eafc_batch_view");
                this.getView().setVisible(false, SHOW_DETAIL_KEY);
                this.getView().setVisible(false, "exportexcel");
                this.getView().setVisible(false, "refresh");
                this.getView().setVisible(false, "eafc_baritemap");
                this.getView().setVisible(false, "close");
                this.getView().setVisible(true, "eafc_select_ok");
            }
        } else {
            // A standalone opening has no parent to return rows to, so the confirm item is hidden.
            this.getView().setVisible(false, "eafc_select_ok");
        }

    }

    /**
     * 设置打开的表单标题
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption("固定资产清单检索");
    }

    /**
     * 修改期间字段
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            // Only the eafc_period_c column is reformatted; other columns pass through untouched.
            if (StringUtils.equals("eafc_period_c", key)) {
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if (null != values) {
                    String parseTime = values[0].toString();
                    // Cuts the last three characters from the first formatted value, so a
                    // ten-character value becomes its first seven characters.
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
        }
    }

    /**
     * 为超链接添加监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        // The hyperlink listener is added only if the reportlistap control exists; the toolbarap
        // listener is always added so itemClick fires.
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 超链接单元格的点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 从父页面打开且单据状态不为3时不可跳转
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // When opened from a parent, links stay inert unless billstatus is exactly "3"; a missing
        // billstatus blocks them too.
        if (null != parentViewId) {
            String billstatus = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        // The key is read as text for the batch-view and storage forms, and as a long for the
        // detail form opened from eafc_archivenum_c.
        String pkId = rowData.getString("eafc_bill_fid");
        switch (key) {
            // 档案号为查看详情
            case "eafc_archivenum_c":
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_bill_fid"), this.getView());
                break;
            // 索引号为批量调阅
            case "eafc_file_code_c":
                FormShowUtil.showBatchViewByBillId(this, pkId);
                break;
            // 保管位置显示的为档案保管界面
            case "eafc_shelf_location_obj_c":
                FormShowUtil.showStoreManageByBillId(this, pkId);
                break;
            default:
                break;
        }

    }

    /**
     * 批量调阅、全选、全部取消选中以及返回选中项
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            // 批量调阅
            case "eafc_batch_view":
                List<Object> pkIds = Lists.newArrayList();
                int[] rows = reportList.getEntryState().getSelectedRows();
                // With nothing ticked, the user is asked to select rows and no form opens.
                if (rows.length == 0) {
                    this.getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }
                // Keys are gathered in selection order and handed to the detail form as voucherId,
                // opened in a new main tab.
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 传入选中记录的主键
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            // 全选
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Produces indexes 1 to totalRecords, so three records give [1, 2, 3], which are
                // passed to selectRows.
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            // 全选取消
            case "selectall_cancel":
                // Clearing the entry state removes every selection.
                reportList.clearEntryState();
                break;
            // 选中确定
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // Confirm does nothing and keeps the form open when no row is selected.
                if (backRows.length == 0) {
                    return;
                }
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                // Keys are returned only when parentViewId is set; the array keeps selection
                // order, and the form closes right after returning them.
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 过滤栏初始化事件处理加载
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        // The organization default is applied only when both selectdata and arcOrgId were passed.
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Each common filter column whose field name contains "org" gets arcOrgId as its
                // text default.
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // An empty combo list is left unchanged.
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Keeps only items whose numeric value equals arcOrgId, so with items 100
                        // and 200 and arcOrgId 100 only 100 remains, locking the filter to that
                        // organization.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }

}
