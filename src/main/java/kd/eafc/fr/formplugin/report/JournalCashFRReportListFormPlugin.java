/*
 * Drives the cash journal report list's UI. afterCreateNewData hides buttons depending on the
 * mode. When parentViewId and selectdata are both passed, it becomes a pick mode with only
 * eafc_select_ok shown. registerListener wires the report list and toolbar so that hyperLinkClick
 * and itemClick fire. Every row action reads eafc_bill_fid, the bill id column supplied by the
 * data plugin. Hyperlinks open archive, batch or storage views. Toolbar items handle batch
 * viewing, select all, clearing, and returning the selected ids to the parent. Filter init narrows
 * organization columns to arcOrgId.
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

public class JournalCashFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 配置员配置隐藏
        getView().setVisible(false, new String[] {"configurereport"});
        // 判断是否档案归档入口过来
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        // With parentViewId but no selectdata, the buttons stay as configured. Without
        // parentViewId, only the pick confirmation button is hidden.
        if (null != parentViewId) {
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                // 移除不必要按钮
                getView().setVisible(false, new String[] {"eafc_batch_view"});
                getView().setVisible(false, new String[] {SHOW_DETAIL_KEY});
                getView().setVisible(false, new String[] {"exportexcel"});
                getView().setVisible(false, new String[] {"refresh"});
                getView().setVisible(false, new String[] {"eafc_baritemap"});
                getView().setVisible(false, new String[] {"close"});
                getView().setVisible(true, new String[] {"eafc_select_ok"});
            }

        } else {
            getView().setVisible(false, new String[] {"eafc_select_ok"});
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption("现金日记账检索");
    }

    /**
     * For eafc_period_c, the last three characters of the first formatted value are dropped, so a
     * yyyy-MM-dd value is shown as yyyy-MM. That value must be at least three characters long, or
     * substring throws.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn)packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {
                Object[] values = (Object[])packageDataEvent.getFormatValue();
                if (null != values) {
                    String parseTime = values[0].toString();
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The hyperlink listener is attached only if the report list control exists. The toolbar
        // listener is always registered so that itemClick receives toolbar clicks.
        ReportList list = getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners(new String[] {"toolbarap"});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        // When opened from a parent view, hyperlinks respond only if the billstatus parameter
        // equals "3". Without a parent view they always respond.
        if (null != parentViewId) {
            String billstatus = (String)getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList)evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        String pkId = rowData.getString("eafc_bill_fid");
        switch (key) {
            // 档案号为单个查看
            case "eafc_archivenum_c":
                // The single-file view takes the id as a long, while the batch and storage views
                // below take the same eafc_bill_fid as a string.
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_bill_fid"), getView());
                break;
            // 批次号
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
        switch (itemKey) {
            // 批量查看
            case "eafc_batch_view":
                List<Object> pkIds = Lists.newArrayList();
                int[] rows = reportList.getEntryState().getSelectedRows();
                // An empty selection shows a tip and stops, so the detail form is never opened
                // without ids.
                if (rows.length == 0) {
                    getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The detail form receives all selected bill ids as one list under the voucherId
                // parameter, in selection order.
                billShowParameter.setCustomParam("voucherId", pkIds);
                getView().showForm(billShowParameter);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // This builds the sequence 1..totalRecords. For example, 3 records give [1, 2, 3],
                // which is passed to selectRows with 1 as its second argument.
                int[] array = IntStream.range(0, totalRecords).map(index -> index + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // Unlike batch view, an empty selection here returns silently and the form stays
                // open.
                if (backRows.length == 0) {
                    return;
                }
                Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length]; 
                    for (int i = 0; i < backRows.length; i++) {
                        // 获取 RowData
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    // Ids go back to the parent before the form closes, and only when parentViewId
                    // is present. Without it, the click does nothing.
                    getView().returnDataToParent(primaryKeyValues);
                    getView().close();
                }
                break;
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        // flag
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        // 传递条件：档案库所属组织id
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        // Both selectdata and arcOrgId must be present. Otherwise all organization columns keep
        // their defaults and full item lists.
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn)filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Only combo items whose value parses to the same long as arcOrgId are
                        // kept. For example, arcOrgId 100 keeps "100" and drops "200". A
                        // non-numeric item value throws NumberFormatException.
                        List<ComboItem> filterItems =
                            comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }
}
