/*
 * Backs the period report search page. It sets the caption from the form id, formats period
 * columns for display, and opens detail views from linked cells and toolbar buttons. It can also
 * act as a picker that hands selected bill ids back to a parent view. Custom params on the form
 * show parameter hold the shared state: parentViewId and selectdata switch picker mode, billstatus
 * gates link clicks, and arcOrgId narrows the org filter. Each row's eafc_bill_fid, which the data
 * plugins alias from the bill id, is the key for opening details and returning picks.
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
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class ReportFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    /**
     * With both parentViewId and selectdata present, the page acts as a picker: the browsing,
     * export, refresh and close buttons are hidden and only the confirm button shows. Without
     * parentViewId, the confirm button is hidden. With parentViewId but no selectdata, neither
     * branch changes a button, so the buttons keep their form defaults.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
            getView().setVisible(false, "configurereport");
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");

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
            getView().setVisible(false, "eafc_select_ok");
        }
    }

    /**
     * Any form id other than the month, quarter and half-year report forms gets the year caption.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        parameter.setCaption(
                "eafc_fr_month_report".equals(parameter.getFormId()) ? "月报检索"
                        : "eafc_fr_quarter_report".equals(parameter.getFormId()) ? "季报检索"
                                : "eafc_fr_half_year_report".equals(parameter.getFormId()) ? "半年报检索" : "年报检索");
    }

    /**
     * 数据格式化，这里仅用于源数据无法直接展示时，进行处理 当设置报表列的数据Key后调用，当然也可以不调，得开发根据需求选择。
     * 
     * @param e 数据包事件参数，可以通过 e.getSource() 获取到单个列数据的源。
     */
    public void packageData(PackageDataEvent e) {
        // Only the field keys matched below are reformatted; any other column, or a null source,
        // keeps its packaged value.
        ReportColumn column = (ReportColumn) e.getSource();
        if (column != null) {
            // 期间转换
            if (StringUtils.equals("eafc_period_c", column.getFieldKey())) {
                // The period value arrives as an array, and only its first element is rewritten in
                // place, so setFormatValue is not called here. DateUtils.parseDate reads the value
                // and it is shown as yyyy年MM月.
                Object[] values = (Object[]) e.getFormatValue();
                if (null != values) {
                    String parseTime = values[0].toString();
                    values[0] = DateUtils.formatDate(DateUtils.parseDate(parseTime), "yyyy年MM月");
                }
            } else if (StringUtils.equals("eafc_month_c", column.getFieldKey())) {
                Object value = e.getFormatValue();
                if (null != value) {
                    // Appends the month suffix, so a value of 3 displays as 3月.
                    e.setFormatValue(String.format("%s月", value));
                }
            } else if (StringUtils.equals("eafc_quarter_c", column.getFieldKey())) {
                Object value = e.getFormatValue();
                if (null != value) {
                    // Only the strings 1, 2 and 3 map directly; every other value, 4 included,
                    // becomes 四, so 2 displays as 第二季度.
                    e.setFormatValue(String.format("第%s季度",
                            "1".equals(value) ? "一" : "2".equals(value) ? "二" : "3".equals(value) ? "三" : "四"));
                }
            } else if (StringUtils.equals("eafc_half_year_c", column.getFieldKey())) {
                Object value = e.getFormatValue();
                if (null != value) {
                    // The value is parsed as an int and split at 7: 6 gives 上半年 and 7 gives 下半年. A
                    // value that is not an integer string throws NumberFormatException.
                    e.setFormatValue(
                            String.format("%s半年", Integer.parseInt(e.getFormatValue().toString()) < 7 ? "上" : "下"));
                }
            } else if (StringUtils.equals("eafc_year_c", column.getFieldKey())) {
                Object value = e.getFormatValue();
                if (null != value) {
                    e.setFormatValue(String.format("%s年", e.getFormatValue()));
                }
            }
        }
    }

    /**
     * 绑定点击事件
     */
    @Override
    public void registerListener(EventObject e) {
        // The hyperlink handler is attached only when the reportlistap control exists. Clicks on
        // the toolbar and on selectall are routed to itemClick.
        ReportList list = getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        addItemClickListeners(new String[] {"toolbarap", "selectall"});
    }

    /**
     * 列数据点击处理
     * 
     * @param evt 列数据点击事件参数，可以通过 事件参数的 getFieldName（） 获取到当前点击的列标识，通过 evt.getSource() 获取到当前操作的报表控件
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // When a parent view opened the page, links respond only if billstatus is the string 3;
        // any other or missing billstatus makes the click do nothing.
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");

        if (null != parentViewId) {
            String billstatus = (String) getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        // eafc_bill_fid is the bill id that the data plugins alias from the id field.
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        String pkId = rowData.getString("eafc_bill_fid");

       // Only the three columns below act; clicks on any other linked column do nothing.
       switch (key) {
            case "eafc_type_c":
                // This case reads the id as a long, while the other two cases pass the same field
                // as a string.
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_bill_fid"), getView());
                break;
            case "eafc_file_code_c":
                // 单据详情
                FormShowUtil.showBatchViewByBillId(this, pkId);
                break;
            case "eafc_shelf_location_obj_c":
                // 档案详情
                FormShowUtil.showStoreManageByBillId(this, pkId);
                break;
       }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":// 批量调阅
                List<Object> pkIds = Lists.newArrayList();
                // With no selected rows, the user gets a tip and nothing opens.
                int[] rows = reportList.getEntryState().getSelectedRows();
                if (rows.length == 0) {
                    this.getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                // All collected ids, in selection order, go to one detail form in a new main tab
                // as the voucherId custom param.
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            case "selectall": // 全选
                int totalRecords = reportList.getTotalRecords();
                // Builds row numbers 1 through totalRecords, so 3 records give {1, 2, 3}.
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();

                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel": // 取消全选
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                // 确定勾选
                int[] backRows = reportList.getEntryState().getSelectedRows();
                if (backRows.length == 0) {
                    return;
                }
                Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");

                // Ids are returned only when a parent view opened this page; otherwise the click
                // does nothing.
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    // Data is returned before the page closes, so the parent gets one id per
                    // selected row, in selection order.
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
                break;
        }
    }
    
    /**
     * In picker mode with arcOrgId set, each common filter column whose field name contains org
     * gets the org id as its default value. If that column is a CommonFilterColumn with combo
     * items, its list is cut down to the matching item.
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Values are compared as longs, so with arcOrgId 100 the items 100 and 200
                        // reduce to 100. A value that does not parse as a long throws
                        // NumberFormatException.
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
