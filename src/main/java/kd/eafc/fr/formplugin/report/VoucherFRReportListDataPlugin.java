/*
 * Builds the voucher report's data set by querying eafc_voucher and keeping only rows whose
 * eafc_data_stauts is '5'. Report keys ending in _c map to voucher header fields, and keys ending
 * in _i map to fields of the eafc_entryentity entry, once the suffix is removed. The query method
 * must run first, because it stores the report columns that getBillClumn and getBillQf read while
 * getBillData builds the query. The selected fields, sort order and filters all come from the
 * current query parameters.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

public class VoucherFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {
    /**
     * This is set on each query call and read when the selected fields and head filters are built,
     * so it is null until query runs.
     */
    private List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object otherParam) throws Throwable {
        super.query(queryParam, otherParam);
        reportColumns = this.getReportColumns(queryParam);
        DataSet dataSet = getBillData();
        // The status test runs on the fetched data set. That is why getBillClumn always selects
        // eafc_data_stauts.
        dataSet = dataSet.where("eafc_data_stauts = '5'");
        return dataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        getQueryParam().getCustomParam();
        return super.getColumns(columns);
    }

    private DataSet getBillData() {
        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher",
                StringUtils.join(this.getBillClumn(), ","), getBillQf().toArray(new QFilter[]{})).distinct();
        List<String> orderList = new ArrayList<>();

        // sortInfo is read as a key and a direction. For example, "eafc_vouchernum_c desc" becomes
        // "eafc_vouchernum desc", and "eafc_debit_i asc" becomes "eafc_entryentity.eafc_debit
        // asc". Any other key adds no ordering.
        String sortInfo = getQueryParam().getSortInfo();
        if (StringUtils.isNotBlank(sortInfo)) {
            String[] split = StringUtils.split(sortInfo, " ");
            String key = split[0];
            if (StringUtils.endsWith(key, "_c")) {
                orderList.add(StringUtils.substringBeforeLast(key, "_c") + " " + split[1]);
            } else if (StringUtils.endsWith(key, "_i")) {
                orderList.add("eafc_entryentity." + StringUtils.substringBeforeLast(key, "_i") + " " + split[1]);
            }
        }
        dataSet = dataSet.orderBy(orderList.toArray(new String[]{}));
        return dataSet;
    }

    /**
     * 单据查询条件
     */
    private List<QFilter> getBillQf(){
        List<QFilter> billQfs = Lists.newArrayList();
        List<QFilter> qFilters = getQueryParam().getFilter().getQFilters();
        for (QFilter qf:qFilters){
            String fKey = qf.getProperty();
            // Every key that does not end in _c passes through unchanged here. Keys ending in _c
            // are left to the head-filter conversion below.
            if (isBill(fKey)) {
                billQfs.add(qf);
            }
        }

        FastFilter fast = getQueryParam().getFilter().getFastFilter(); // 获取快捷过滤条件信息
        if(fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();

            for (Map<String, List<Object>> fNameValue : fastFilter) {
                StringBuilder sbQv = new StringBuilder();
                List<Object> listFieldName = fNameValue.get("FieldName");
                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    // Keys ending in _e also pass isBill, so they are tested first. Their last two
                    // characters are replaced by the entry prefix.
                    if (isBillEntry(fKey)) {
                        sbQv.append("eafc_entryentity." + fKey.substring(0, fKey.length() - 2));
                        sbQv.append(",");
                    } else if (isBill(fKey)) {
                        sbQv.append(fName);
                        sbQv.append(",");
                    }
                }
                // The filter value takes the form "fieldA,fieldB#value1\bvalue2". If no field
                // mapped, the whole fast filter is skipped.
                if (sbQv.length() > 0) {
                    sbQv.deleteCharAt(sbQv.length() - 1);
                    sbQv.append("#");
                    List<Object> listValue = fNameValue.get("Value");
                    for (Object value : listValue) {
                        sbQv.append(value);
                        sbQv.append("\b");
                    }
                    // This removes the trailing \b separator. When there are no values, it removes
                    // the # instead.
                    sbQv.delete(sbQv.length() - 1, sbQv.length());
                    billQfs.add(new QFilter("1", "ftlike", sbQv.toString()));
                }
            }
        }

        // 表头过滤条件按报表列转换为单据过滤条件
        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        // Head filters are converted only for keys ending in _c or _i, using the stored report
        // columns. Other keys are ignored.
        for(QFilter qf : headFilters){
            String fKey = qf.getProperty();
            if(fKey.endsWith("_c")){
                billQfs.add( getDataFilter(this.reportColumns,qf,"_c",true) );
            }else if (fKey.endsWith("_i")) {
                billQfs.add( getDataFilter(this.reportColumns,qf,"_i",true) );
            }
        }

        return billQfs;
    }

    private boolean isBill(String fKey) {
        return !StringUtils.endsWith(fKey, "_c");
    }

    private boolean isBillEntry(String fKey) {
        return StringUtils.endsWith(fKey, "_e");
    }

    private List<String> getBillClumn() {
        // eafc_bill_fid_c is handed to getQueryList separately and is then supplied by aliasing
        // the record id. Entry (_i) fields are added only when EAFC_REPORT_SHOW_DETAIL is exactly
        // "1".
        List<String> queryList = this.getQueryList(this.reportColumns , Collections.singletonList("eafc_bill_fid_c") , "_c",true);
        queryList.add("eafc_data_stauts");
        queryList.add("id as eafc_bill_fid_c");

        Map<String, Object> customParam = getQueryParam().getCustomParam();
        if (customParam != null){
            if("1".equals(customParam.get("EAFC_REPORT_SHOW_DETAIL"))) {
                queryList.addAll(this.getQueryList(this.reportColumns , "_i"));
            }
        }

        return queryList;
    }
}
