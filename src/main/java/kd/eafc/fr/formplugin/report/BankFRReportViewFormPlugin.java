/*
 * Configures the bank report view's filter panel based on the form that opened it. When the parent
 * view's entity is "eafc_voucher_pilot_view", `beforeBindData` hides the filter panel and updates
 * the toolbar metadata. `filterContainerInit` then presets the book type, org and one-month period
 * filters from the caller's custom parameters. `filterArcOrg` then narrows org filters to a passed
 * archive org, and every report column is made sortable and filterable. Without a parent view,
 * both `beforeBindData` and `filterContainerInit` return early, so none of this preset logic runs.
 */
package kd.eafc.fr.formplugin.report;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.eafc.common.plugin.AbstractCommonReportFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

public class BankFRReportViewFormPlugin extends AbstractCommonReportFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取参数 传入的参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 获取父界面
        IFormView parentView = getView().getParentView();
        // A form opened with no parent view keeps its filter panel and toolbar unchanged.
        if (parentView == null) {
            return ;
        }
        String entityId = parentView.getEntityId();
        if ("eafc_voucher_pilot_view".equals(entityId)) {
            // 联查过账附件 隐藏过滤面板
            getView().setVisible(false,"filtercontainerap");
            // 更新工具栏元数据
            Map<String, Object> ctrl = new HashMap<String, Object>();
            // Sends toolbar metadata whose "vi" entry is an empty string.
            ctrl.put("vi", "");
            getView().updateControlMetadata("toolbarap", ctrl);
        }
    }


    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam queryParam) {
        super.filterContainerInit(evt, queryParam);
        // 获取过滤面板中 所有的过滤字段
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // 获取父界面
        IFormView parentView = getView().getParentView();
        // This early return also skips `filterArcOrg`, so the archive org narrowing only runs when
        // a parent view exists.
        if (parentView == null) {
            return ;
        }
        String entityId = parentView.getEntityId();
        if ("eafc_voucher_pilot_view".equals(entityId)) {
            //默认 帐簿类型 单据所属组织 期间
            String orgId=showParameter.getCustomParam("orgId")+"";
            String bookTypeId=showParameter.getCustomParam("bookTypeId")+"";
            String periodStr=showParameter.getCustomParam("periodStr")+"";
            // The period parameter must be in "yyyy-MM" form, for example a year and month joined
            // by a dash.
            Date period = DateUtils.parseDateTime(periodStr, "yyyy-MM");
            // 帐簿类型
            FilterColumn bookTypeColumn = getFilterColumnCommon(commonFilterColumns,"eafc_book_type");
            bookTypeColumn.setDefaultValue(bookTypeId);
            // 单据所属组织
            FilterColumn orgColumn = getFilterColumnCommon(commonFilterColumns,"org");
            orgColumn.setDefaultValue(orgId);
            // 设置期间
            Date[] periodArr = EafcUtil.getStartAndEndDateByMonth(period);
            CommonDateFilterColumn dateColumn = (CommonDateFilterColumn)getFilterColumnCommon(commonFilterColumns,"eafc_period");
            // The date filter defaults to a two-value range: the first and last dates that
            // `EafcUtil` returns for the parsed month, each formatted by `DateUtils`.
            dateColumn.setDefaultValues(Arrays.asList(new Object[]{DateUtils.formatDate(periodArr[0]), DateUtils.formatDate(periodArr[1])}));
        }
        this.filterArcOrg(evt);
    }

    /**
     * 过滤档案申请传递来的组织
     * @param contInitEvent
     */
    public void filterArcOrg(FilterContainerInitEvent contInitEvent){
        // Applies only when both "selectdata" and "arcOrgId" are passed. It sets every common
        // filter whose field name contains "org" to that org, and keeps only the combo item whose
        // numeric value matches it.
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if(null!=selectdata&&null!=orgId){
            List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
            for (FilterColumn cFilterColumn : commonFilterColumns) {
                if(cFilterColumn.getFieldName().contains("org")){
                    cFilterColumn.setDefaultValue(String.valueOf(orgId));
                    if(cFilterColumn instanceof CommonFilterColumn){
                        CommonFilterColumn common = (CommonFilterColumn) cFilterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // An empty combo list is left as it is; only the default value is set.
                        if(comboItemList.isEmpty()){
                            continue;
                        }
                        // Both values are compared as longs, so a non-numeric item value or org id
                        // throws `NumberFormatException`.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + ""))
                            .collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // 过滤面板 过滤参数
        args.getCurrentCommonFilter();
        // 快速过滤值
        args.getFastFilterValues();
    }
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        // 获取客户端过滤条件
        args.getCustomQFilters();
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FilterContainer filtercontainerap =this.getControl("filtercontainerap");
        // Runs before every operation and reads the filter container's first two items, so the
        // container must have at least two items and the second must be a `SchemeFilterView`, or
        // this throws.
        List<Control> controls = ((FilterContainer) this.getControl("filtercontainerap")).getItems();
        Control filterPanelOne = controls.get(0);
        SchemeFilterView schemeFilterView = (SchemeFilterView) controls.get(1);
        schemeFilterView.getItems();
    }


    private FilterColumn getFilterColumnCommon(List<FilterColumn> columns, String fieldName) {
        // Returns the first column whose key equals `fieldName`; `get()` throws
        // `NoSuchElementException` when none matches.
        return columns.stream().filter(
                (item) -> fieldName.equals(item.getKey())).findFirst().get();
    }


    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // After the base setup, every report column is made both filterable and sortable.
        for (SortAndFilterEvent event : allColumns) {
            event.setFilter(true);
            event.setSort(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

}
