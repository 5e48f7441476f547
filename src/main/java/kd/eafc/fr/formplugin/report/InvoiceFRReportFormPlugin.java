/*
 * Drives an invoice search report: it adjusts how cells are shown, narrows the organization
 * pickers, and turns toolbar clicks and hyperlink clicks into detail forms or selections. The form
 * works in two modes, chosen by whether the caller passed a parentViewId custom parameter. Opened
 * from a parent view, it can act as a picker that returns invoice ids to that parent. Opened on
 * its own, the pick button is hidden. Four optional columns are shown or hidden by writing a
 * per-user column setting and then refreshing the report, so the refresh must come after the
 * write.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class InvoiceFRReportFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    /**
     * Sets the caption on the show parameter before the form opens, so it replaces any caption
     * configured for the form.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption("发票检索");
    }

    /**
     * Wires toolbar clicks to itemClick and report hyperlinks to hyperLinkClick; if the list
     * control is absent, no hyperlink listener is registered.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
    }

    /**
     * Adjusts each cell's displayed value as the report is packaged. It does not change the
     * underlying row data.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn)packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period", key)) {
                Object[] values = (Object[])packageDataEvent.getFormatValue();
                if (null != values) {
                    // Drops the last three characters of the period text, so a 10-character value
                    // is shown as its first 7. The first element must be non-null and at least
                    // three characters long.
                    String parseTime = values[0].toString();
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            } else if (StringUtils.equals("eafc_view_item", key)) {
                DynamicObject rowData = packageDataEvent.getRowData();
                // Blanks the view-item cell unless the row's invoice type number is one of the
                // five listed codes. A missing type number is also blanked, because the list never
                // contains null.
                if (!Arrays.asList("1", "2", "3", "4", "5").contains(rowData.getString("invoice_type.number"))) {
                    packageDataEvent.setFormatValue("");
                }
            }
        }
    }

    /**
     * When an organization picker opens, limits its choices to the organizations referenced by the
     * eafc_orgfield of each eafc_arc_org record read from cache.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        String entityId = evt.getRefEntityId();
        if (StringUtils.equals(entityId, "bos_org")) {
            Map<Object, DynamicObject> allOrgMap = BusinessDataServiceHelper.loadFromCache("eafc_arc_org", "eafc_orgfield", null);
            Collection<DynamicObject> allOrg = allOrgMap.values();
            List<Long> ids = allOrg.stream().map((v) -> {
                return v.getDynamicObject("eafc_orgfield").getLong("id");
            }).collect(Collectors.toList());
            // An empty id list still adds the filter, which leaves the picker with no matching
            // rows.
            evt.getQfilters().add(new QFilter("id", "in", ids));
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch(itemKey) {
            case "show_otherinfo":
                // FALSE means the four optional columns are not hidden, so the show button passes
                // FALSE and the hide button passes TRUE.
                this.refreshColumn(Boolean.FALSE);
                break;
            case "hide_otherinfo":
                this.refreshColumn(Boolean.TRUE);
                break;
            case "eafc_batch_view":
                List<Object> pkIds = Lists.newArrayList();
                int[] rows = reportList.getEntryState().getSelectedRows();
                if (rows.length == 0) {
                    this.getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }

                List<Object> serialNum = new ArrayList();
                List<Object> invoiceCode = new ArrayList();

                // The two lists grow by one entry per iteration, so get(i) reads the values added
                // for the current row. Each selected row loads invoices matching both serial
                // number and invoice code, and only the first match's id is kept.
                for(int i = 0; i < rows.length; ++i) {
                    serialNum.add(reportList.getReportModel().getRowData(rows[i]).get("serial_no_c"));
                    invoiceCode.add(reportList.getReportModel().getRowData(rows[i]).get("invoice_code_c"));
                    QFilter serialNoQf = new QFilter("serial_no", "=", serialNum.get(i));
                    QFilter invoiceCodeQf = new QFilter("invoice_code", "=", invoiceCode.get(i));
                    QFilter invoiceQf = serialNoQf.and(invoiceCodeQf);
                    DynamicObject[] invoiceIds = BusinessDataServiceHelper.load("eafc_invoice", "id", invoiceQf.toArray());
                    pkIds.add(invoiceIds[0].get("id"));
                }

                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Passes every collected invoice id at once, so one detail tab shows all selected
                // invoices.
                billShowParameter.setCustomParam("voucherId", pkIds);
                billShowParameter.setCustomParam("sourceType", "3");
                this.getView().showForm(billShowParameter);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds 1-based row numbers from the total record count; with 3 records this
                // gives [1, 2, 3].
                int[] array = IntStream.range(0, totalRecords).map(index -> index + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                if (backRows.length == 0) {
                    return;
                }

                // Returning data only makes sense when a parent view opened this form. Without
                // one, the button does nothing, even when rows are selected.
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];

                    for(int i = 0; i < backRows.length; ++i) {
                        // Returns the invoice id stored on each selected row, in selection order,
                        // and then closes this view.
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_invoice_fid");
                    }

                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
        }

    }

    /**
     * Runs when the form's data is first created. It sets up toolbar visibility for the opening
     * mode and then hides the optional columns.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"configurereport"});
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            // The picker layout, with the extra buttons hidden and the pick button shown, needs
            // both a parent view and a selectdata parameter. A parent view without selectdata
            // keeps the normal toolbar.
            if (null != selectdata) {
                this.getView().setVisible(false, new String[]{"show_otherinfo"});
                this.getView().setVisible(false, new String[]{"exportexcel"});
                this.getView().setVisible(false, new String[]{"refresh"});
                this.getView().setVisible(false, new String[]{"configurereport"});
                this.getView().setVisible(false, new String[]{"close"});
                this.getView().setVisible(true, new String[]{"eafc_select_ok"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"eafc_select_ok"});
        }

        // Resets the user's column setting to hidden each time the form opens, whatever was saved
        // before.
        this.refreshColumn(Boolean.TRUE);
    }

    /**
     * Opens the target behind a clicked report cell, chosen by the cell's field name.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // When a parent view opened this form, links work only if billstatus is "3". A missing
        // billstatus also blocks them.
        if (null != parentViewId) {
            String billstatus = (String)this.getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }

        String key = evt.getFieldName();
        ReportList reportList = (ReportList)evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        switch(key) {
            case "eafc_billno_b":
                FormShowUtil.showVoucherOfUuid(rowData.getString("bill_uuid"), this.getView());
                break;
            case "eafc_vnamenum_v":
                FormShowUtil.showVoucherOfUuid(rowData.getString("voucher_uuid"), this.getView());
                break;
            case "serial_no_c":
                String serialNo = rowData.getString("serial_no_c");
                this.showInvoice(serialNo);
                break;
            case "eafc_view_item_c":
                // The type number decides which detail form showInvoiceItem opens.
                String invoiceType = rowData.getString("invoice_type_c.number");
                this.showInvoiceItem(rowData.getString("serial_no_c"), invoiceType);
                break;
            case "eafc_file_code_c":
                Long invoiceFid = rowData.getLong("eafc_invoice_fid");
                // An id of zero is treated as no linked invoice, and a tip is shown instead.
                if (invoiceFid != 0L) {
                    FormShowUtil.showSingleFileOfInvoiceId("查看发票", invoiceFid, this.getView());
                } else {
                    this.getView().showTipNotification("没有找到对应的单据");
                }
        }

    }

    /**
     * Writes a map from four column keys to the hidden flag, Base64-serialized, into the current
     * user's setting for this report list. The refresh that follows makes the report reload with
     * those settings.
     */
    private void refreshColumn(Boolean isHidden) {
        Map<String, Boolean> map = Maps.newHashMapWithExpectedSize(4);
        map.put("eafc_vnamenum_v", isHidden);
        map.put("eafc_billno_b", isHidden);
        map.put("eafc_archivenum_v", isHidden);
        map.put("eafc_period_new_v", isHidden);
        UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), "eafc_fr_invoice_report_reportlistap_reportcolumnsmap", SerializationUtils.serializeToBase64(map));
        ReportView view = (ReportView)this.getView();
        view.refresh();
    }

    private void showInvoice(String serialNo) {
        QFilter serialNoQf = new QFilter("serial_no", "=", serialNo);
        // Looks up the invoice by serial number alone; if none is found, the click does nothing.
        DynamicObject mainInvoice = QueryServiceHelper.queryOne("eafc_invoice", "id", new QFilter[]{serialNoQf});
        if (mainInvoice != null) {
            FormShowUtil.showInvoiceOfId(mainInvoice.getString("id"), this.getView());
        }

    }

    private void showInvoiceItem(String serialNo, String invoiceType) {
        FormShowParameter billShowParameter = new FormShowParameter();
        // Type "28" opens the eafc_invoice_detail_air form, and every other type opens
        // eafc_invoice_detail_zzs. Both open modally and receive the same two parameters.
        if ("28".equals(invoiceType)) {
            billShowParameter.setFormId("eafc_invoice_detail_air");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCustomParam("serialNo", serialNo);
            billShowParameter.setCustomParam("invoiceType", invoiceType);
            this.getView().showForm(billShowParameter);
        } else {
            billShowParameter.setFormId("eafc_invoice_detail_zzs");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCustomParam("serialNo", serialNo);
            billShowParameter.setCustomParam("invoiceType", invoiceType);
            this.getView().showForm(billShowParameter);
        }

    }

    /**
     * In picker mode with an archive organization given, any common filter column whose field name
     * contains "org" defaults to that organization.
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();

            for (FilterColumn filterColumn : commonFilterColumns) {
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn)filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        if (!comboItemList.isEmpty()) {
                            // Narrows the combo list to the single entry whose value equals the
                            // organization id. Both sides are parsed as long, so an entry value
                            // that is not numeric throws NumberFormatException.
                            List<ComboItem> filterItems = comboItemList.stream().filter((item) -> {
                                return Long.parseLong(item.getValue()) == Long.parseLong(orgId + "");
                            }).collect(Collectors.toList());
                            common.setComboItems(filterItems);
                        }
                    }
                }
            }
        }

    }
}
