/*
 * Builds the bank reconciliation report's data set. `query` first stores the report columns in a
 * field, which `getBillClumn` reads to build the select list. It then loads all
 * "eafc_bank_reconciliatio" rows with those fields, the status field and the bill id, applies the
 * extra filters, keeps only status '5' and sorts the result.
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

public class BankReconciliationFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {
    /**
     * Filled at the start of each `query` call and read by `getBillClumn`, so it must be set
     * before `getBillData` runs.
     */
    List<ReportColumn > reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object otherParam) throws Throwable {
        super.query(queryParam,otherParam);
        reportColumns = getReportColumns(queryParam);
        DataSet dataSet = getBillData();
        //1.根据用户选定的要查询的字段，加工源数据集
        dataSet =getOtherQfs(queryParam, dataSet);
        // Only rows whose data status is '5' reach the report; the status field is selected in
        // `getBillClumn` so this condition can be evaluated.
        dataSet =  dataSet.where("eafc_data_stauts = '5'");
        //2.根据用户设置的顺序字段，重新对数据集进行排序（可选）
        dataSet = sortDataSet(this.getQueryParam(), dataSet);
        //返回数据集，系统会根据数据集计算出数据总数
        return dataSet;
    }
    //加载本单据源数据
    private DataSet getBillData() {
        //加载出本单据表头数据
        return ORM.create().queryDataSet(this.getClass().getName(),
                "eafc_bank_reconciliatio", StringUtils.join(getBillClumn(),","), new QFilter[] {});
    }

    private List<String> getBillClumn(){
        List<String> queryList = this.getQueryList(reportColumns,"_c");
        // 添加数据状态过滤
        queryList.add("eafc_data_stauts");
        // 源单id
        queryList.add("id as eafc_bill_fid");
        return queryList;
    }

}
