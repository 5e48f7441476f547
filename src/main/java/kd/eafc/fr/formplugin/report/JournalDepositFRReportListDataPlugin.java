/*
 * Produces the rows for the deposit journal report. It loads every eafc_journal_deposit record
 * using the report's columns plus the status and id fields. It then applies the extra query
 * filters, keeps rows whose eafc_data_stauts equals '5', and sorts them. The id is exposed as
 * eafc_bill_fid so that row actions can find the bill.
 */
package kd.eafc.fr.formplugin.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

public class JournalDepositFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    private List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object otherParam) throws Throwable {
        // This must run before getBillData, because getBillClumn builds its field list from
        // reportColumns.
        reportColumns = getReportColumns(queryParam);
        super.query(queryParam, otherParam);
        DataSet dataSet = getBillData();
        dataSet = getOtherQfs(queryParam,dataSet);
        // The status condition runs on the DataSet after the extra filters, because the load
        // itself uses an empty QFilter array.
        dataSet = dataSet.where("eafc_data_stauts = '5'");
        dataSet = sortDataSet(getQueryParam(), dataSet);
        return dataSet;
    }

    private DataSet getBillData() {
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_journal_deposit",
                StringUtils.join(getBillClumn(),","),new QFilter[] {});
    }


    /**
     * 获取单据查询字段
     *
     */
    private List<String> getBillClumn() {
        // 获取列表相关字段
        List<String> queryList = getQueryList(reportColumns,"_c");
        // 默认状态
        queryList.add("eafc_data_stauts");
        // 业务系统FId
        queryList.add("id as eafc_bill_fid");
        return queryList;
    }

}
