/*
 * Sets up a report view's filter panel when the form is opened from a parent view. If the parent's
 * entity is eafc_voucher_pilot_view, the filter container is hidden before binding. During filter
 * init, the book type, organization, invoice date and invoice type columns then get defaults from
 * the form's custom parameters. The invoice type number is resolved to a bd_invoicetype primary
 * key. Whenever a parent view exists, filterArcOrg then narrows organization columns to arcOrgId,
 * but only if selectdata is also passed. Most other overrides only delegate to the superclass.
 */
package kd.eafc.fr.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonReportFormPlugin;
import kd.eafc.common.util.DateUtils;

public class InvoiceFRReportViewFormPlugin extends AbstractCommonReportFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        IFormView parentView = this.getView().getParentView();
        // With no parent view there is no entity to compare against, so the default layout is
        // kept.
        if (parentView == null)
            return;
        String entityId = parentView.getEntityId();
        if ("eafc_voucher_pilot_view".equals(entityId)) {
            // When opened from eafc_voucher_pilot_view, the filter panel is hidden and a metadata
            // update is sent to the toolbar control.
            getView().setVisible(false, new String[]{"filtercontainerap"});
            Map<String, Object> ctrl = new HashMap<>();
            ctrl.put("vi","");
            getView().updateControlMetadata("toolbarap", ctrl);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam queryParam) {
        super.filterContainerInit(evt, queryParam);
        // 参数区间过滤.实时渲染
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
        // 默认账簿和日期
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        IFormView parentView = this.getView().getParentView();
        // Returning here also skips filterArcOrg, so organization narrowing only happens when the
        // form has a parent view.
        if (parentView == null) {
            return;
        }
        String entityId = parentView.getEntityId();
        if ("eafc_voucher_pilot_view".equals(entityId)) {
            // Concatenating with "" turns an absent parameter into the text "null" rather than a
            // null reference, and that text becomes the column default.
            String orgId = formShowParameter.getCustomParam("orgId")+"";
            String bookTypeId = formShowParameter.getCustomParam("bookTypeId") + "";
            String periodStr = formShowParameter.getCustomParam("periodStr") + "";
            // periodStr must be in yyyy-MM form. Only its year and month are used to build the
            // month's bounds below.
            Date period = DateUtils.parseDateTime(periodStr, "yyyy-MM");
            // 获取期间对应的日历实例
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(period);
            Calendar start = Calendar.getInstance();
            // The start bound is day 1 of the period's month at 00:00:00. The milliseconds are
            // cleared next because getInstance carries the current time's milliseconds.
            start.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
            start.set(Calendar.MILLISECOND, 0);
            Calendar end = Calendar.getInstance();
            // getActualMaximum returns the real length of that month. For example, February in a
            // non-leap year gives day 28, so the end bound is the 28th at 23:59:59.
            end.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
            String invoiceType = (String)formShowParameter.getCustomParam("invoiceType");

            // getFilterColumnCommon throws when a key is absent, so com_eafc_book_type,
            // com_eafc_org, com_invoice_date and com_invoice_type must all be common filter
            // columns here.
            FilterColumn bookType = getFilterColumnCommon(commonFilterColumns, "com_eafc_book_type");

            bookType.setDefaultValue(bookTypeId);
            FilterColumn org = getFilterColumnCommon(commonFilterColumns, "com_eafc_org");
            org.setDefaultValue(orgId);

            // The cast requires com_invoice_date to be a date filter column, which takes a pair of
            // default values.
            CommonDateFilterColumn date = (CommonDateFilterColumn) getFilterColumnCommon(commonFilterColumns,
                    "com_invoice_date");
            // The defaults are the formatted start and end of the period's month, in that order.
            date.setDefaultValues(Arrays.asList(new Object[]{DateUtils.formatDate(start.getTime()), DateUtils.formatDate(end.getTime())}));
            FilterColumn invoiceTypeColumn = getFilterColumnCommon(commonFilterColumns, "com_invoice_type");
            // The invoice type arrives as a number. If no bd_invoicetype matches, the column keeps
            // its existing default. If several match, the first one's primary key is used.
            QFilter qFilter = new QFilter("number", "=", invoiceType);
            DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype", "",new QFilter[]{qFilter});
            if(invoicetypes.length > 0)
                invoiceTypeColumn.setDefaultValue(invoicetypes[0].getPkValue()+"");

        }
        filterArcOrg(evt);

    }

    /**
     * Each common filter column whose field name contains "org" gets arcOrgId as its default.
     * Combo columns also have their items cut down to those whose value parses to the same long.
     * For example, arcOrgId 100 with items "100" and "200" keeps only "100". Item values that are
     * not numeric throw NumberFormatException.
     */
    public void filterArcOrg(FilterContainerInitEvent contInitEvent) {
        // flag
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        // 传递条件：档案库所属组织id
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
            for (FilterColumn cFilterColumn : commonFilterColumns) {
                if (cFilterColumn.getFieldName().contains("org")) {
                    cFilterColumn.setDefaultValue(String.valueOf(orgId));
                    if (cFilterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn)cFilterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // An empty combo has nothing to filter, so only its default is set.
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        List<ComboItem> filterItems =
                                comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(
                                        Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        args.getCurrentCommonFilter();
        args.getFastFilterValues();
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FilterContainer filtercontainerap = getControl("filtercontainerap");
        List<HashMap<String, Object>> cItems = new ArrayList<HashMap<String, Object>>();
        List<HashMap<String, Object>> cItems2 = new ArrayList<HashMap<String, Object>>();
        // This expects the filter container to hold at least two items, the second being a
        // SchemeFilterView. Otherwise the get or the cast throws.
        List<Control> controls = ((FilterContainer)getControl("filtercontainerap")).getItems();
        Control control = controls.get(0);
        SchemeFilterView schemeFilterView = (SchemeFilterView)controls.get(1);
        schemeFilterView.getItems();

    }

    /**
     * Matches on the column key, not the field name, and returns the first hit. Optional.get
     * throws NoSuchElementException when no column has that key.
     */
    private FilterColumn getFilterColumnCommon(List<FilterColumn> columns, String fieldName) {
        return columns.stream().filter(item -> fieldName.equals(item.getKey())).findFirst().get();
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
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
