/*
 * Builds the ledger report's data set. It loads every "eafc_ledger" record with the columns the
 * report shows, then applies the extra filters, keeps only rows whose "eafc_data_stauts" is '5',
 * and sorts the result.
 */
package kd.eafc.fr.formplugin.report;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

public class LedgerFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {
    private List<ReportColumn> reportColumns;
    
    @Override
    public DataSet query(ReportQueryParam queryParam, Object queryArg) throws Throwable {
        // The report columns must be stored before getBillData runs, because getBillClumn reads
        // them to choose the selected fields.
        reportColumns = this.getReportColumns(queryParam);
        // The parent query runs before getQueryParam is read, both here and in getBillClumn.
        super.query(queryParam, queryArg);
        DataSet dataSet = this.getBillData();
        dataSet = this.getOtherQfs(queryParam,dataSet);
        // The status column is always selected by getBillClumn, so this in-memory filter can
        // always resolve it.
        dataSet = dataSet.where("eafc_data_stauts = '5'");
        dataSet= this.sortDataSet(this.getQueryParam(),dataSet);
        return dataSet;
    }
    
    private DataSet getBillData() {
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_ledger",
                StringUtils.join(this.getBillClumn(), ","), new QFilter [] { });
    }
    
    private List<String> getBillClumn(){
        List<String> queryList = this.getQueryList(reportColumns, "_c");
        queryList.add("eafc_data_stauts");
        // The primary key is aliased to the row key that the report's form plugins read from each
        // row.
        queryList.add("id as eafc_bill_fid");
        Map<String, Object> customParam = this.getQueryParam().getCustomParam();
        // Detail columns ending in "_i" are added only when the custom parameter
        // "EAFC_REPORT_SHOW_DETAIL" is exactly "1". Otherwise only the "_c" columns and the two
        // fields above are queried.
        if (customParam!=null && ("1").equals(customParam.get("EAFC_REPORT_SHOW_DETAIL")))
            queryList.addAll(this.getQueryList(reportColumns, "_i"));
        return queryList;
    }
}
