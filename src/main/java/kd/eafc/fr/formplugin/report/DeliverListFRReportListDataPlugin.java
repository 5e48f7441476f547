/*
 * Loads the fpy_deliver_list rows with the report's columns, their status field and their id, then
 * filters and sorts the DataSet in memory. query must set reportColumns before getBillData runs,
 * because getBillData reads it through getBillClumn.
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

/**
 *
 *
 * 会计档案移交清册表复杂报表取数插件
 */
public class DeliverListFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    /**
     * 报表字段标识
     */
    private List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object extra) throws Throwable {
        this.reportColumns = getReportColumns(queryParam);
        DataSet dataSet = getBillData();
        dataSet = getOtherQfs(queryParam, dataSet);
        // This filter runs after an unfiltered load (an empty QFilter array), so getBillClumn must
        // keep eafc_data_stauts in the select list.
        dataSet = dataSet.where("eafc_data_stauts = '5'");
        dataSet = sortDataSet(getQueryParam(), dataSet);
        return dataSet;
    }

    /**
     * 获取数据
     *
     * @return
     */
    private DataSet getBillData() {
        return ORM.create().queryDataSet(this.getClass().getName(), "fpy_deliver_list", StringUtils.join(this.getBillClumn(), ","),
                        new QFilter[]{});
    }

    /**
     * 主单报表过滤字段
     *
     * @return
     */
    private List<String> getBillClumn() {
        final List<String> queryList = this.getQueryList(this.reportColumns, "_c");
        queryList.add("eafc_data_stauts");
        // The id, aliased as eafc_bill_fid, is the row key that the form plugins read for
        // navigation and for returning a selection.
        queryList.add("id as eafc_bill_fid");
        return queryList;
    }

}
