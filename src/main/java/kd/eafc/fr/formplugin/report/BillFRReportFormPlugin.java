/*
 * Drives the bill search report's page: it sets toolbar visibility by how the page was opened,
 * fills the bill-name filter, and handles row links and toolbar buttons. When the page is opened
 * with a parentViewId custom parameter and selection data, it acts as a picker: the confirm button
 * returns the selected rows' eafc_bill_fid values to the parent and closes. Otherwise it acts as a
 * standalone report with batch viewing and show/hide of voucher columns. Column visibility is
 * stored as a per-user setting by refreshColumn, and the view is then refreshed so the new setting
 * takes effect.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据检索报表
 */
public class BillFRReportFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {
    /**
     * Picker mode needs both parentViewId and selectdata; it hides the normal report buttons and
     * shows only eafc_select_ok. A page opened with no parent hides eafc_select_ok. A parent
     * without selectdata leaves the buttons as they are.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"configurereport"});
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                this.getView().setVisible(false, new String[]{"eafc_batch_view"});
                this.getView().setVisible(false, new String[]{"eafc_show_otherinfo"});
                this.getView().setVisible(false, new String[]{"exportexcel"});
                this.getView().setVisible(false, new String[]{"refresh"});
                this.getView().setVisible(false, new String[]{"configurereport"});
                this.getView().setVisible(false, new String[]{"close"});
                this.getView().setVisible(true, new String[]{"eafc_select_ok"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"eafc_select_ok"});
        }
        // Passing TRUE stores the three voucher columns with the value TRUE on every open, so they
        // start in the state that eafc_hide_otherinfo also sets.
        refreshColumn(Boolean.TRUE);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption("单据检索");
    }

    /**
     * Every column passed in is made both sortable and filterable, whatever the superclass set.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for(SortAndFilterEvent event : allColumns){
            event.setFilter(true);
            event.setSort(true);
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        List<ComboItem> billNameItems = Lists.newArrayList();
        List<String> itemNameList = Lists.newArrayList();
        // Reads every eafc_billname value from eafc_bill with no filter; grouping by that single
        // field reduces the rows to distinct names.
        DataSet queryDataSet = ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill", "eafc_billname", null);
        DataSet groupDataSet = queryDataSet.groupBy(new String[]{"eafc_billname"}).finish();
        Iterator<Row> iterator = groupDataSet.iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            itemNameList.add(next.getString("eafc_billname"));
        }
        // Both data sets are closed once the names are copied into the list; the list is the only
        // thing used after this point.
        groupDataSet.close();
        queryDataSet.close();
        // The first option has an empty value, which stands for no restriction on bill name; blank
        // names from the data are skipped so they do not add a second empty-looking option.
        ComboItem itemAll = new ComboItem(new LocaleString("不限"), "");
        billNameItems.add(itemAll);
        for (String itemName : itemNameList) {
            if (StringUtils.isBlank(itemName)) {
                continue;
            }
            ComboItem item = new ComboItem(new LocaleString(itemName), itemName);
            billNameItems.add(item);
        }
        // This requires a scheme filter column keyed eafc_billname; if none exists, get() throws
        // NoSuchElementException. The same option list is also set on the common filter column so
        // both filter areas offer identical choices.
        SchemeFilterColumn filterColumn = (SchemeFilterColumn) contInitEvent.getSchemeFilterColumns()
                .stream().filter(v -> StringUtils.equals(v.getKey(), "eafc_billname"))
                .findFirst().get();
        filterColumn.setComboItems(billNameItems);

        CommonFilterColumn filterClumn = (CommonFilterColumn) contInitEvent.getFilterColumn("eafc_billname");
        filterClumn.setComboItems(billNameItems);

        // 根据档案案卷的组织来获取默认的组织信息
        filterArcOrg(contInitEvent);
    }


    /**
     * Runs only when both selectdata and arcOrgId are passed. Each common filter column whose
     * field name contains "org" defaults to that org, and its dropdown is narrowed to it. For
     * example, with arcOrgId 100 and options "100" and "200", only "100" remains.
     */
    public void filterArcOrg(FilterContainerInitEvent contInitEvent) {

        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
            for (FilterColumn cFilterColumn : commonFilterColumns) {
                if (cFilterColumn.getFieldName().contains("org")) {
                    cFilterColumn.setDefaultValue(String.valueOf(orgId));
                    // 下拉项仅保留当前组织
                    if (cFilterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn)cFilterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // An empty option list has nothing to narrow, so the column keeps just its
                        // default value.
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Option values and the org id are compared as parsed longs, so the values
                        // must be numeric strings.
                        List<ComboItem> filterItems = comboItemList.stream()
                                .filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + ""))
                                .collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }

    /**
     * For the eafc_period_v column only, the last three characters of the first formatted value
     * are cut off. For example, a 10-character value keeps its first 7 characters. A null value
     * array leaves the cell untouched.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn)packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_v", key)) {
                Object[] values = (Object[])packageDataEvent.getFormatValue();
                if (values == null) {
                    return;
                }

                String parseTime = values[0].toString();
                values[0] = parseTime.substring(0, parseTime.length() - 3);
            }
        }
    }

    /**
     * The hyperlink listener is attached only if the reportlistap control exists; toolbar clicks
     * are always routed to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * In picker mode, links work only when the billstatus custom parameter is "3"; any other
     * value, including null, ignores the click.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            // 从父页面打开时，仅 billstatus 为 3 才允许跳转
            String billstatus = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = ((ReportList)evt.getSource());
        // The clicked row's data supplies the id to open. Bill number and voucher number open by
        // their uuid columns, the file code by eafc_bill_fid, and shelf location opens store
        // management for eafc_bill_fid.
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        switch (key) {
            case "eafc_billno_b":
                FormShowUtil.showVoucherOfUuid(rowData.getString("bill_uuid"), this.getView());
                break;
            case "eafc_vnamenum_v":
                FormShowUtil.showVoucherOfUuid(rowData.getString("voucher_uuid"), this.getView());
                break;
            case "eafc_file_code_b":
                FormShowUtil.showVoucherOfId(rowData.getString("eafc_bill_fid"), this.getView());
                break;
            case "eafc_shelf_location_obj_b":
                Object eafcBillFid = rowData.get("eafc_bill_fid");
                FormShowUtil.showStoreManageByBillId(this,eafcBillFid.toString());
                break;
            default:
                break;
        }
    }

    /**
     * reportlistap is fetched once here and shared by every branch of the switch below.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                List<Object> pkIds = Lists.newArrayList();

                // Batch view gathers eafc_bill_fid from each selected row in selection order. With
                // no selection, a tip is shown and no form opens.
                int[] rows = reportList.getEntryState().getSelectedRows();
                if(rows.length == 0){
                    this.getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }
                for(int i=0;i<rows.length;i++){
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }

                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // All collected bill ids go to the detail form in a new main tab under the custom
                // parameter voucherId.
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            case "eafc_show_otherinfo":
                refreshColumn(Boolean.FALSE);
                break;
            case "eafc_hide_otherinfo":
                refreshColumn(Boolean.TRUE);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds the numbers 1 to totalRecords, for example {1, 2, 3} for three records,
                // and passes them to selectRows.
                int[] array = IntStream.range(0, totalRecords).map(index -> index+1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                // 选中的按钮
                int[] backRows = reportList.getEntryState().getSelectedRows();
                if(backRows.length == 0){
                    return;
                }
                // Selected bill ids are returned only when a parent view exists; with no parent,
                // the button does nothing even if rows are selected.
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for(int i=0;i<backRows.length;i++){
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
                break;
        }
    }

    /**
     * isHidden is written as the value for each of the three voucher-related column keys. The map
     * is serialized to Base64 and saved under the current user's report-column setting. The
     * refresh is needed because the setting is not applied to the columns already on screen.
     */
    private void refreshColumn(Boolean isHidden) {
        // 保存凭证相关列的显示设置并刷新报表
        Map<String, Boolean> map = Maps.newHashMapWithExpectedSize(3);
        map.put("eafc_vnamenum_v", isHidden);
        map.put("eafc_archivenum_v", isHidden);
        map.put("eafc_period_new_v", isHidden);

        UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()),
                "eafc_fr_bill_report_reportlistap_reportcolumnsmap", SerializationUtils.serializeToBase64(map));
        ReportView view = (ReportView)this.getView();
        view.refresh();
    }
}
