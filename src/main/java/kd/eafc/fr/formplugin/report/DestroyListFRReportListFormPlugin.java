/*
 * Runs the destroy-list report page, switching modes on the custom parameters it was opened with.
 * When both parentViewId and selectdata are present it acts as a picker: most toolbar items are
 * hidden, eafc_select_ok is shown, org filters are pinned to arcOrgId, and the chosen rows'
 * eafc_bill_fid values are returned to the parent. Without parentViewId the select button is
 * hidden. Hyperlink columns and toolbar items open related forms by the eafc_bill_fid that the
 * data plugin puts on every row.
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
 * 会计档案销毁清册表
 */
public class DestroyListFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
       // 隐藏配置报表
        getView().setVisible(false,"configurereport");
        // Picker mode needs parentViewId first; selectdata is read only inside this branch.
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            // When selectdata is null, eafc_select_ok is set by neither branch and stays as
            // designed.
            if (null != selectdata) {
               //隐藏菜单
                getView().setVisible(false,"eafc_batch_view");
                getView().setVisible(false,SHOW_DETAIL_KEY);
                getView().setVisible(false,"exportexcel");
                getView().setVisible(false,"refresh");
                getView().setVisible(false,"eafc_baritemap");
                getView().setVisible(false,"close");
                // 显示选择按钮
                getView().setVisible(true,"eafc_select_ok");
            }
        } else {
            // A standalone page has no parent to receive a selection.
            getView().setVisible(false,"eafc_select_ok");
        }

    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption("会计档案销毁清册检索");
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {
                // The first element of the formatted array is replaced in place. It must be
                // non-null and at least three characters long, or toString or substring throws.
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if (null != values) {
                    String parseTime = values[0].toString();
                    // Removes the final three characters, so a 10-character value becomes its
                    // first 7.
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
        }
    }

    /**
     * 监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Both hyperLinkClick and itemClick depend on these registrations, the second through the
        // toolbarap listener added below.
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        // 注册菜单监听
        this.addItemClickListeners(new String[] {"toolbarap"});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // When opened from a parent view, links respond only if billstatus equals "3"; a null or
        // different value makes the click a no-op. Standalone pages always navigate.
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            String billstatus = (String) getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
            // 单据分录的分录字段
            String key = evt.getFieldName();
             ReportList reportList = (ReportList) evt.getSource();
            DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
            // The id is kept as a string for two targets, while the period target reads it again
            // as a long.
            String pkId = rowData.getString("eafc_bill_fid");
            // Only these three columns navigate; other columns are ignored.
            switch (key) {
                // 查看期次
                case "eafc_period_c": {
                    // 单据id --主键id
                    FormShowUtil.showSingleFileOfBaseBillId("查看详情",rowData.getLong("eafc_bill_fid"),this.getView());
                    break;
                }
                // 档号 --清册id
                case "eafc_file_code_c": {
                    // 根据清册id  -- 跳转到清册详情
                    FormShowUtil.showBatchViewByBillId(this, pkId);
                    break;
                }
                // 存放位置
                case "eafc_shelf_location_obj_c": {
                    // 根据单据id跳转到存放位置
                    FormShowUtil.showStoreManageByBillId(this,pkId);
                    break;
                }
                default:
                    break;
            }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 监听菜单按钮事件
        String itemKey = evt.getItemKey();
        ReportList reportList = getView().getControl("reportlistap");
        switch (itemKey) {
            // 批量调阅
            case "eafc_batch_view": {
                // 获取选中的数据
                List<Object> pkIds = Lists.newArrayList();
                // Selected rows are indexes, which are turned into eafc_bill_fid values through
                // the report model.
                int[] rows =  reportList.getEntryState().getSelectedRows();
                if(rows.length ==0 ){
                    getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add( reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));

                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // All collected ids are passed to DETAIL_FORM as the voucherId parameter in a new
                // main tab.
                billShowParameter.setCustomParam("voucherId", pkIds);
                getView().showForm(billShowParameter);
                break;
            }
            //  全选
            case "selectall":{
                int totalRecords = reportList.getTotalRecords();
                // Produces 1 to totalRecords; for example, 4 records give {1, 2, 3, 4}, and zero
                // records give an empty array.
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            }
            case "selectall_cancel": {
                // Drops the current row selection.
                reportList.clearEntryState();
                break;
            }
            case "eafc_select_ok": {
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // With nothing selected the button returns quietly, with no tip.
                if(backRows.length ==0 ){
                    return;
                }
                Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
                // Data is returned only when a parent view exists; otherwise the click has no
                // effect.
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                   // The parent gets the ids as an Object array in getSelectedRows order, and the
                   // page closes afterwards.
                   getView().returnDataToParent(primaryKeyValues);
                   getView().close();
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        // The org lock applies only when both selectdata and arcOrgId were passed in.
        if (null != selectdata && null != orgId) {
            final List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (final FilterColumn filterColumn : commonFilterColumns) {
                // Any filter whose field name contains "org" anywhere is treated as an org filter.
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        final CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        final List<ComboItem> comboItemList = common.getComboItems();
                        // With no combo items, only the default value set above takes effect.
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Keeps items whose value parses to the same long as orgId; for example,
                        // orgId 7 with items 7 and 9 leaves only 7. Non-numeric values make
                        // Long.parseLong throw NumberFormatException.
                        final List<ComboItem> filterItems = comboItemList.stream()
                                .filter(item -> Long.parseLong(item.getValue())
                                        == Long.parseLong(orgId + ""))
                                .collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }

    }
}
