/*
 * Backs the bank receipt search report list: it sets the caption, links report cells to voucher,
 * bill and archive forms, and handles the toolbar buttons. When the form is opened with a
 * "parentViewId" custom parameter it acts as a picker, so `afterCreateNewData` switches toolbar
 * buttons, `hyperLinkClick` only follows links when "billstatus" is "3", and "eafc_select_ok"
 * returns the chosen rows' "eafc_bank_fid" values to the parent. `afterCreateNewData` and the
 * show/hide buttons both go through `refreshColumn`, which stores a per-user column-visibility
 * setting and refreshes the view. `filterContainerInit` narrows the org filters when "selectdata"
 * and "arcOrgId" are both passed.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 银行对账单列表报表页面插件
 */

public class BankFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Sets a fixed caption on the show parameter before the form opens.
        e.getFormShowParameter().setCaption("银行回单检索");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Map<String,Object> params= Maps.newHashMap();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only these two operation keys change the query: "showvoucher" passes 1 and
        // "noshowvoucher" passes 2; any other key returns before the query parameter or view is
        // touched.
        if("showvoucher".equals(operateKey)){
            params.put("isShowVoucher",1);
        }else if("noshowvoucher".equals(operateKey)){
            params.put("isShowVoucher",2);
        }else{
            return;
        }
        // The custom parameter is a new map that holds only "isShowVoucher", and the refresh that
        // follows reruns the report with it.
        this.getQueryParam().setCustomParam(params);
        this.getView().refresh();
    }

    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if(null != source){
            String key = source.getFieldKey();
            // Only the "eafc_period_c" column is reformatted; cells of every other column keep
            // their formatted value.
            if(StringUtils.equals("eafc_period_c",key)){
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if(null != values){

                    String parseTime = values[0].toString();
                    // Drops the last three characters of the first formatted value; for example, a
                    // 10-character string keeps its first 7 characters.
                    values[0]  = parseTime.substring(0,parseTime.length()-3);
                }

            }
        }
    }


    @Override
    public void registerListener(EventObject e) {
        ReportList list = getControl("reportlistap");
        if (list != null) {
            // Registers this plugin as the hyperlink listener only when the "reportlistap" control
            // exists, so `hyperLinkClick` never fires without it.
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }


    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // In picker mode, links only work when the caller passed "billstatus" "3"; any other
        // value, including null, ignores the click.
        if(null!=parentViewId){
            String billstatus = (String)this.getView().getFormShowParameter().getCustomParam("billstatus");
            if(!"3".equals(billstatus)){
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        // The clicked row is read from the report model by the event's row index, and each case
        // takes its ids from this row.
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        switch (key) {
            // 查凭证详情
            case "eafc_tradeid_c":
                // "eafc_tradeid_c" and "eafc_file_code_c" both open the form for the row's bank
                // bill id, while "eafc_vnamenum_v" uses the voucher id.
                FormShowUtil.showVoucherOfId(rowData.getString("eafc_bank_fid"),this.getView());
                break;
            case "eafc_vnamenum_v":
                //凭证id
                FormShowUtil.showVoucherOfId(rowData.getString("eafc_voucher_fid"),this.getView());
                break;
            case "eafc_file_code_c":
                // 银行对账单id
                FormShowUtil.showVoucherOfId(rowData.getString("eafc_bank_fid"),this.getView());
                break;
            //查看档案
            case "eafc_shelf_location_obj_c":
                Object eafcBankFid = rowData.get("eafc_bank_fid");
                // Opens archive storage management for the bank bill id, which is turned into a
                // string by `toString`, so that field must be non-null here.
                FormShowUtil.showStoreManageByBillId(this,eafcBankFid.toString());
                break;
            default:
                break;
        }
    }

    private void showVoucher(String voucherUuid){
        FormShowParameter formShowParameter = FormShowUtil.formShowUtils(voucherUuid);
        getView().showForm(formShowParameter);

    }

    private void showBank(String billUuid){
        FormShowParameter formShowParameter = FormShowUtil.formShowUtils(billUuid);
        getView().showForm(formShowParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList =  getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                //批量联查银行回单凭证
                List<Object> pkIds = Lists.newArrayList();
                int[] rows = reportList.getEntryState().getSelectedRows();
                // With no selected rows the user gets a tip and no form is opened.
                if(rows.length ==0){
                    getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }
                for (int i = 0; i < rows.length; i++) {
                    // Collects the "eafc_bank_fid" of each selected row in selection order; these
                    // ids go to the detail form as the "voucherId" parameter.
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bank_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId",pkIds);
                getView().showForm(billShowParameter);
                break;
            case "eafc_show_otherinfo":
                // "Show" passes false and "hide" passes true, because the flag stored by
                // `refreshColumn` marks the three extra columns as hidden.
                refreshColumn(false);
                break;
            case "eafc_hide_otherinfo":
                refreshColumn(true);
                break;
            case  "selectall":
                // 全选
                int totalRecords = reportList.getTotalRecords();
                // Builds the sequence 1..totalRecords, shifted up by one from the zero-based
                // range; for example, 3 records give [1, 2, 3].
                int[] array = IntStream.range(0, totalRecords).map(index -> index+1).toArray();
                reportList.selectRows(array,1);
                break;
            case  "selectall_cancel":
                // 取消全选
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                if(backRows.length ==0){
                    // Nothing is returned or closed when no row is selected.
                    return;
                }
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                // Only a form opened with "parentViewId" returns data; otherwise the button does
                // nothing.
                if(null!=parentViewId){
                    //返回父界面
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bank_fid");
                    }
                    // Returns the bank bill ids in selection order, then closes this form.
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }

                break;
            default:
                break;
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false,"configurereport");
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // In picker mode with "selectdata", the normal toolbar buttons are hidden and only the
        // confirm button is shown. With "parentViewId" but no "selectdata", buttons are left as
        // they are. Without a parent, the confirm button is hidden.
        if(null!=parentViewId){
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            if(null!=selectdata) {
                getView().setVisible(false, "eafc_batch_view");
                getView().setVisible(false, "eafc_show_otherinfo");
                getView().setVisible(false, "exportexcel");
                getView().setVisible(false, "refresh");
                getView().setVisible(false, "configurereport");
                getView().setVisible(false, "close");
                getView().setVisible(true, "eafc_select_ok");
            }
        }else{
            getView().setVisible(false, "eafc_select_ok");
        }

        // The three extra columns start hidden every time new data is created.
        refreshColumn(true);
    }

    /**
     * Maps the three extra column keys to the same hidden flag and saves the map,
     * Base64-serialized, as the current user's setting for this report's columns. The view is
     * refreshed after the setting is saved.
     */
    private void refreshColumn(Boolean isHidden) {
        Map<String,Boolean> map  = Maps.newHashMapWithExpectedSize(3);
        map.put("eafc_vnamenum_v",isHidden);
        map.put("eafc_period_new_v",isHidden);
        map.put("eafc_archivenum_v",isHidden);
        // The user id from the request context is parsed as a long, so it must be numeric.
        UserConfigServiceHelper.setSetting( Long.parseLong(RequestContext.get().getUserId()),"eafc_bank_search_reportlistap_reportcolumnsmap",
                SerializationUtils.serializeToBase64( map ));
        ReportView view = (ReportView)this.getView();
        view.refresh();
    }
    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);

        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        // Runs only when both "selectdata" and "arcOrgId" were passed, so a normal open keeps
        // every org filter as configured.
        if(null!=selectdata&&null!=orgId){
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Matches any common filter whose field name contains "org" as a substring, so
                // more than one column can be changed.
                if(filterColumn.getFieldName().contains("org")){
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if(filterColumn instanceof CommonFilterColumn){
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // A combo filter with no items keeps its empty list and only gets the
                        // default value.
                        if(comboItemList.isEmpty()){
                            continue;
                        }
                        // Keeps only items whose value equals the org id as a number; for example,
                        // with arcOrgId 100 and items "100" and "200", only "100" remains. Both
                        // sides are parsed with `Long.parseLong`, so a non-numeric value throws.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + ""))
                            .collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }
}
