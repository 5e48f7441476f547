/*
 * Runs a search report for a configured business type. Before the form opens, it finds the
 * "eafc_business_type" record whose "fpy_layout_report" equals this form id, and it cancels
 * opening when none exists. After creation it caches that type's BusinessTypeDto as JSON in the
 * page cache, and getBusinessTypeDto reads it back for the query, the batch view form and column
 * handling. Voucher and bill columns are shown or hidden by saving a per-user column map and
 * refreshing the view. Toolbar items and hyperlinks work much as in a picker when the
 * "parentViewId" and "selectdata" custom params are given.
 */
package kd.eafc.fr.formplugin.report.custom;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class CustomCbReportFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {
    /**
     * Page cache key for the DTO's JSON, written in afterCreateNewData and read by
     * getBusinessTypeDto.
     */
    private static final String CACHE_BUSINESS_DTO = "EAFC_CACHE_BUSINESS_DTO";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取当前表单
        String formId = this.getView().getFormShowParameter().getFormId();

        //查询分类
        DynamicObjectCollection query = QueryServiceHelper
            .query("eafc_business_type", "number", new QFilter("fpy_layout_report", "=", formId).toArray());
        // Only the first matching type is used. With no match nothing is cached, and the
        // getBusinessTypeDto call further down in this method throws.
        if (!query.isEmpty()) {
            DynamicObject dynamicObject = query.get(0);
            BusinessTypeDto businessTypeDto =
                BusinessTypeConfig.getBusinessObjCacheByBusNum(dynamicObject.getString("number"));
            // Stored as a JSON string so that later requests on this page can rebuild the DTO.
            getView().getPageCache().put(CACHE_BUSINESS_DTO, JSONObject.toJSONString(businessTypeDto));
        }

        getView().setVisible(false, "configurereport");
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // When opened from a parent view, select-all is hidden; "selectdata" switches on pick
        // mode.
        if(null != parentViewId) {
            getView().setVisible(false, "selectall");
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                getView().setVisible(false, "eafc_batch_view");
                getView().setVisible(false, "eafc_show_otherinfo");
                getView().setVisible(false, "exportexcel");
                getView().setVisible(false, "refresh");
                getView().setVisible(false, "configurereport");
                getView().setVisible(false, "close");
                getView().setVisible(true, "eafc_select_ok");
            }
        } else{
            getView().setVisible(false, "eafc_select_ok");
        }

        //获取关联凭证的信息
        BusinessTypeDto businessTypeDto = this.getBusinessTypeDto();
        // Types not tied to vouchers never get the button that reveals voucher columns.
        if(!businessTypeDto.isRelVoucher()){
            //不允许显示凭证信息
            getView().setVisible(false, "eafc_show_otherinfo");
        }
        // The report starts with voucher columns hidden.
        this.refreshColumn(Boolean.TRUE);

    }


    /**
     * Each call parses a new DTO from the cache. A blank or missing entry throws KDBizException,
     * so afterCreateNewData must have cached it first.
     */
    protected BusinessTypeDto getBusinessTypeDto(){
        String businessTypeJson = getView().getPageCache().get(CACHE_BUSINESS_DTO);
        if (StringUtil.isBlank(businessTypeJson)) {
            throw new KDBizException("不存在分类dto,请重新进入报表");
        }
        return JSONObject.parseObject(businessTypeJson, BusinessTypeDto.class);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        String formId = showParameter.getFormId();
        // Uses the same lookup as afterCreateNewData. The caption is the type's name plus a fixed
        // suffix, and a missing type cancels opening with a message.
        DynamicObjectCollection query = QueryServiceHelper
            .query("eafc_business_type", "name", new QFilter("fpy_layout_report", "=", formId).toArray());
        if (!query.isEmpty()) {
            DynamicObject dynamicObject = query.get(0);
            e.getFormShowParameter().setCaption(dynamicObject.getString("name") + "检索");
        } else {
            //弹出异常信息
            e.setCancelMessage("分类配置找不到当前分类对应报表,请进入配置");
            e.setCancel(true);
        }

    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The DTO's JSON goes into the query's custom params so the query side gets the business
        // type for each load.
        BusinessTypeDto businessTypeDto = getBusinessTypeDto();
        //存储在报表取值
        queryParam.getCustomParam().put("CUS_TYPE_BUSINESS_DTO", JSONObject.toJSONString(businessTypeDto));
    }

    @Override
    public void setSortAndFilter(final List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // Turns on filter and sort for every column after the base class settings.
        for (final SortAndFilterEvent event : allColumns) {
            event.setFilter(true);
            event.setSort(true);
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {

        super.filterContainerInit(contInitEvent, queryParam);
    }

    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source == null) {
            return;
        } else {
            String key = source.getFieldKey();
            // Only "eafc_period_v" is changed: the first formatted value loses its last three
            // characters in place, so a value must have at least three characters or substring
            // throws.
            if (StringUtils.equals("eafc_period_v", key)) {
                Object[] values =(Object[]) packageDataEvent.getFormatValue();
                if(null == values) {
                    return;
                }
                String parseTime = values[0].toString();
                values[0] = parseTime.substring(0, parseTime.length() - 3);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        ReportList list = getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        addItemClickListeners("toolbarap");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // When opened from a parent, links work only if "billstatus" is "3"; a missing status is
        // null and returns at once. A non-String status throws ClassCastException.
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if(null != parentViewId) {
            String billstatus = (String)this.getView().getFormShowParameter().getCustomParam("billstatus");
            if(!"3".equals(billstatus)){
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        switch (key) {
            case "eafc_vnamenum_v":
                // The voucher link opens the voucher from the row's "voucher_id"; the bill number
                // link opens the bill from "eafc_bill_fid".
                FormShowUtil.showVoucherOfId(rowData.getString("voucher_id"), this.getView());
                break;
            case "eafc_billno_b":
                // The bill id string must parse as a long, or NumberFormatException is thrown.
                FormShowUtil.showSingleFileOfBaseBillId("查看单据", Long.parseLong(rowData.getString("eafc_bill_fid")),this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                List<Object> pkIds = Lists.newArrayList();
                int[] rows = reportList.getEntryState().getSelectedRows();
                if(rows.length == 0){
                    this.getView().showTipNotification("请勾选要调阅的数据");
                    return;
                }
                for(int i = 0; i < rows.length; i ++){
                    // Batch view and confirm both read the selected rows' "eafc_bill_fid" values.
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                BusinessTypeDto businessTypeDto = getBusinessTypeDto();
                final FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.DETAIL_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId", pkIds);
                // The detail form also gets the DTO's JSON, so it sees the same business type as
                // this report.
                billShowParameter.setCustomParam("CUS_TYPE_BUSINESS_DTO",
                    JSONObject.toJSONString(businessTypeDto));
                this.getView().showForm(billShowParameter);
                break;
            case "eafc_show_otherinfo":
                // Show passes false, which reveals voucher columns; hide passes true.
                this.refreshColumn(Boolean.FALSE);
                break;
            case "eafc_hide_otherinfo":
                this.refreshColumn(Boolean.TRUE);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Select-all shifts the range up by one: 3 records give indexes {1, 2, 3}.
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                if(backRows.length == 0){
                    return;
                }

                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                // Ids are returned in selection order, then the form closes; with no parent
                // nothing happens.
                if(null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
                break;

            default:
                break;
        }
    }

    /**
     * true 隐藏
     * false 显示
     *
     * @param isVoucherHidden
     */
    private void refreshColumn(Boolean isVoucherHidden) {
        // The map links column keys to a hidden flag. For voucher-linked types, voucher columns
        // are added only when hiding, so showing sends just the two "_b" entries. For other types
        // the voucher columns are always hidden, whatever the argument.
        Map<String, Boolean> map = Maps.newHashMapWithExpectedSize(3);
        BusinessTypeDto businessTypeDto = getBusinessTypeDto();
        if (businessTypeDto.isRelVoucher()) {
            //关联凭证
            if (isVoucherHidden) {
                //隐藏凭证列
                map.put("eafc_vnamenum_v", isVoucherHidden);
                map.put("eafc_archivenum_v", isVoucherHidden);
                map.put("eafc_period_new_v", isVoucherHidden);
            }
            //隐藏业务单据信息
            map.put("eafc_archivenum_b", true);
            // For voucher-linked types these bill columns are hidden in both the show and hide
            // cases.
            map.put("eafc_period_new_b", true);
        } else {
            //不关联凭证,按照单据隐藏
            map.put("eafc_vnamenum_v", true);
            map.put("eafc_archivenum_v", true);
            map.put("eafc_period_new_v", true);
        }

        // The map is saved in Base64 as the current user's setting under the entity id plus
        // "_reportlistap_reportcolumnsmap", and then the report view is refreshed.
        String entityId = this.getView().getEntityId();
        UserConfigServiceHelper
            .setSetting(Long.parseLong(RequestContext.get().getUserId()), entityId + "_reportlistap_reportcolumnsmap",
                SerializationUtils.serializeToBase64(map));
        ReportView view = (ReportView) this.getView();
        view.refresh();
    }


}
