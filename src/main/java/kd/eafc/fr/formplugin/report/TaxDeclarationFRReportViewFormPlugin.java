/*
 * Serves a report list that either browses records or, when a parent view passes selectdata, lets
 * the user pick rows and return them. The mode flags travel as custom parameters on the form show
 * parameter (parentViewId, selectdata, billstatus, arcOrgId), and each handler reads them afresh.
 * Rows are tied to their source record by eafc_bill_fid. Hyperlinks on three columns open related
 * forms through FormShowUtil, and toolbar items gather the selected rows' values for a detail form
 * or for the parent. Hyperlink and toolbar events arrive only after registerListener has added
 * this plugin as a listener.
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

public class TaxDeclarationFRReportViewFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    /**
     * Picks the visible buttons from the parent and selectdata parameters. A picker shows only the
     * confirm button among those listed, and a standalone view hides the confirm button.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hidden whatever the mode.
        this.getView().setVisible(false,"configurereport");
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if(null != parentViewId){
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            if(null != selectdata){
                this.getView().setVisible(false,"eafc_batch_view");
                this.getView().setVisible(false,SHOW_DETAIL_KEY);
                this.getView().setVisible(false,"exportexcel");
                this.getView().setVisible(false,"refresh");
                this.getView().setVisible(false,"eafc_baritemap");
                this.getView().setVisible(false,"close");
                this.getView().setVisible(true,"eafc_select_ok");
            }
        }else {
            this.getView().setVisible(false,"eafc_select_ok");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Overrides any caption supplied by the caller.
        e.getFormShowParameter().setCaption("税务资料检索");
    }

    /**
     * Shortens only eafc_period_c values; all other columns pass through unchanged.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source == null) {
            return;
        }
        String key = source.getFieldKey();
        // 格式化年和月
        if (StringUtils.equals("eafc_period_c", key)) {
            Object[] values = (Object[]) packageDataEvent.getFormatValue();
            if(null != values){
                String parseTime = values[0].toString();
                // Drops the last three characters, so a value of ten characters keeps its first
                // seven. The change is written back into the same array that the grid displays.
                values[0] = parseTime.substring(0, parseTime.length()-3);
            }
            return;
        }
    }

    /**
     * The grid listener is added only if the reportlistap control exists; toolbar listening is set
     * up regardless.
     */
    @Override
    public void registerListener(EventObject e) {
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Within a parent view, the links act only when billstatus is exactly "3". Without a
        // parent they always act.
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if(null != parentViewId){
            String billstatus = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
            if(!"3".equals(billstatus)){
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList)evt.getSource();

        // The row index from the event selects the data row. Its eafc_bill_fid is then used as a
        // long for the detail view and as a string for the card views.
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        String pkId = rowData.getString("eafc_bill_fid");
        switch(key){
            // 期间超链接：查看单据详情
            case "eafc_period_c" :
                FormShowUtil.showSingleFileOfBaseBillId("查看详情",rowData.getLong("eafc_bill_fid"),this.getView());
                break;

            // 件号超链接：档案数据_批次卡片
            case "eafc_file_code_c" :
                FormShowUtil.showBatchViewByBillId(this,pkId);
                break;

            // 货位超链接：档案数据_保管账卡片
            case "eafc_shelf_location_obj_c" :
                FormShowUtil.showStoreManageByBillId(this,pkId);
                break;

            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey(); // 获取点击按钮标识
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            // 凭证调阅
            case "eafc_batch_view" :
                List<Object> pkIds = Lists.newArrayList();
                int[] rows = reportList.getEntryState().getSelectedRows();
                // Stops with a tip when no row is checked.
                if(rows.length == 0){
                    this.getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }
                // Keeps the selection order of the rows when building the id list.
                for (int i=0 ; i<rows.length ; i++){
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The list goes to the form named by FormShowUtil.DETAIL_FORM under voucherId,
                // opened as a new main tab.
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;

            case "selectall" :
                int totalRecords = reportList.getTotalRecords(); // 获得明细总数
                // 选中全部行（行号从1开始）
                int[] array = IntStream.range(0, totalRecords).map(row -> row + 1).toArray();
                reportList.selectRows(array,1);
                break;
            case "selectall_cancel" :
                reportList.clearEntryState(); // 取消全部选择
                break;
            case "eafc_select_ok" :
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // An empty selection is ignored quietly.
                if(backRows.length == 0){
                    return;
                }

                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                // Without parentViewId there is no parent to return to, so the click has no
                // effect.
                if(null != parentViewId){
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i=0 ; i<backRows.length ; i++){
                        Object eaId = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                        primaryKeyValues[i] = eaId;
                    }
                    // Returns the ids in selection order, then closes this view.
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 按传入的组织设置组织过滤项的默认值并限定可选项
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        // Both selectdata and arcOrgId must be present for the org filters to be changed.
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Any filter whose field name contains "org" is affected, so several filters may
                // be changed.
                if(filterColumn.getFieldName().contains("org")){
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // Leaves the combo list untouched when it has no items, after the default
                        // value has already been set.
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Compares item values and the org id as longs: with org id 7 and items
                        // "7" and "8", only "7" stays. A non-numeric value makes Long.parseLong
                        // throw.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }
}
