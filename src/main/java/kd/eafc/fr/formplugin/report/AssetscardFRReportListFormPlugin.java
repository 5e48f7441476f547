/*
 * Drives a report list of asset-card rows that works both as a standalone report and as a picker
 * opened by another view. afterCreateNewData reads the parentViewId and selectdata custom
 * parameters to switch the toolbar between browsing and selection mode. filterContainerInit uses
 * selectdata together with arcOrgId to pin the org filter. registerListener hooks the grid and
 * toolbar, so hyperLinkClick opens detail, batch or storage views for one row, and itemClick
 * handles batch viewing, select-all and returning the chosen eafc_bill_fid values to the parent.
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

public class AssetscardFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The configuration button is hidden in every mode.
        getView().setVisible(false, "configurereport");
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        // Selection mode needs both parameters; with parentViewId but no selectdata the toolbar is
        // left as it is, and eafc_select_ok keeps its default visibility.
        if (null != parentViewId) {
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                getView().setVisible(false, "eafc_batch_view");
                getView().setVisible(false, SHOW_DETAIL_KEY);
                getView().setVisible(false, "exportexcel");
                getView().setVisible(false, "refresh");
                getView().setVisible(false, "eafc_baritemap");
                getView().setVisible(false, "close");
                getView().setVisible(true, "eafc_select_ok");
            }
        } else {
            // With no parent view there is nothing to return data to, which matches the
            // parentViewId check in the eafc_select_ok branch of itemClick.
            getView().setVisible(false, "eafc_select_ok");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption is set on the show parameter before the form opens, replacing whatever
        // caption the caller supplied.
        e.getFormShowParameter().setCaption("固定资产卡片检索");
    }

    /**
     * Called for each formatted cell; only the eafc_period_c column is changed, and every other
     * column keeps its formatted value.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn)packageDataEvent.getSource();
        if (source != null) {
            //获取到字段key
            String key = source.getFieldKey();
            //获取到该字段的date类型的值
            if (StringUtils.equals("eafc_period_c", key)) {
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if(null != values){
                    String parseTime =values[0].toString();
                    //再重新塞value进去
                    values[0] = parseTime.substring(0,parseTime.length() -3);
                }
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        ReportList list = this.getControl("reportlistap");
        // The null check lets forms without reportlistap still register the toolbar listener
        // below.
        if(list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners(new String[]{"toolbarap"});
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        // When opened by a parent view, links only work if billstatus equals "3"; any other value,
        // or none, returns before a row is read.
        if (null != parentViewId) {
            String billstatus = (String) getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        // The same eafc_bill_fid is passed as text to the batch and storage views and read as a
        // long for the detail view.
        String pkId =  rowData.getString("eafc_bill_fid");

        switch (key) {
            case "eafc_assetscard_code_c":
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_bill_fid"), this.getView());
                break;
            case "eafc_file_code_c":
                FormShowUtil.showBatchViewByBillId(this, pkId);
                break;
            case "eafc_shelf_location_obj_c":
                FormShowUtil.showStoreManageByBillId(this, pkId);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = getView().getControl("reportlistap");
        switch (itemKey){
            case "eafc_batch_view":
                // Collects eafc_bill_fid from every ticked row and opens them together in one new
                // main tab; nothing opens when no row is ticked.
                List<Object> pkIds = Lists.newArrayList();
                int[] rows = reportList.getEntryState().getSelectedRows();
                if (rows.length == 0) {
                    this.getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The whole id list goes to DETAIL_FORM under the voucherId parameter.
                billShowParameter.setCustomParam("voucherId",pkIds);
                getView().showForm(billShowParameter);
                break;
            case "selectall":
                // 全选
                int totalRecords = reportList.getTotalRecords();
                // Builds 1-based row numbers up to the total record count, so 3 records give [1,
                // 2, 3].
                int[] array = IntStream.range(0, totalRecords).map(index -> index + 1).toArray();
                reportList.selectRows(array,1);
                break;
            case "selectall_cancel":
                // 取消
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                // 确定
                int[] backRows = reportList.getEntryState().getSelectedRows();
                if(backRows.length == 0){
                    return;
                }
                Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
                if(null == parentViewId){
                    return;
                }
                Object[] primaryKeyValues = new Object[backRows.length];
                for (int i = 0; i < backRows.length; i++) {
                    primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                }

                getView().returnDataToParent(primaryKeyValues);
                getView().close();
                break;
            default:break;
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        // The org filter is pinned only in picker mode, when an org id was also passed.
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Any common filter whose field name contains "org" gets the passed org as
                // default.
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if(filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        if(comboItemList.isEmpty()){
                            continue;
                        }
                        // Keeps only the combo item whose value equals the org id as a number, so
                        // with org 100 and items "100" and "200" only "100" remains; both values
                        // must be numeric text.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }
}
