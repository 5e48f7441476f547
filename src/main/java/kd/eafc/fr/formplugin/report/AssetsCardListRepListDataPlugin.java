/*
 * Loads all fpy_assetscard_list records with the columns the report shows. It then applies the
 * other query filters, keeps rows whose eafc_data_stauts is '5', and sorts. reportColumns is
 * stored before super.query so that getBillData can build its select list from it.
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
 * <p>
 * 功能：<br/>
 * 继承AbstractCommonReportListDataPlugin的报表数据插件，按列头构造查询字段，并自行处理排序
 * </p>
 */
public class AssetsCardListRepListDataPlugin extends AbstractCommonReportListDataPlugin{
    private List<ReportColumn> reportColumns;


    @Override
    public DataSet query(ReportQueryParam queryParam, Object otherParam) throws Throwable{
        reportColumns = getReportColumns(queryParam);
        super.query(queryParam, otherParam);
        // 获取单据列头数据
        DataSet dataSet = getBillData();
        // 主表其他过滤条件
        dataSet = getOtherQfs(queryParam, dataSet);
        dataSet = dataSet.where("eafc_data_stauts = '5'");
        // 处理排序
        dataSet = sortDataSet(getQueryParam(), dataSet);
        return dataSet;
    }

    /**
     * 获取单据列头数据
     */
    private DataSet getBillData() {
        // No QFilter is passed, so every record is read and all narrowing happens afterwards on
        // the DataSet.
        return ORM.create().queryDataSet(this.getClass().getName(), "fpy_assetscard_list", StringUtils.join(getBillClumn(), ","), new  QFilter[0]);
    }


    /**
     * 获取单据需要列头
     */
    private List<String> getBillClumn() {
        List<String> queryList = getQueryList(reportColumns, "_c");
        // The status column is selected so the later where can test it, and id is aliased to
        // eafc_bill_fid, the field the form plugins read from row data.
        queryList.add("eafc_data_stauts");
        queryList.add("id as eafc_bill_fid");
        return queryList;
    }

}
