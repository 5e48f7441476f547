/*
 * Reads all eafc_assetscard records with the columns the report shows. It then applies the other
 * query filters, keeps rows whose eafc_data_stauts is '5', and sorts. reportColumns is filled
 * after super.query but before getBillData, which builds its select list from it.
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
 * <p>
 * 功能：<br/>
 * 报表数据查询插件，查询所需的数据
 * </p>
 */
public class AssetscardFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {
    // 需要存储的单据列头信息
    List<ReportColumn> reportColumns;

    /**
     * 根据查询条件查询所需数据
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object otherParam) throws Throwable {
        super.query(queryParam, otherParam);
        // 获取列头实体数据
        reportColumns = getReportColumns(queryParam);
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
     * 根据存储的列名信息，根据表单标识以及查询的所需字段，查询所需数据
     */
    private DataSet getBillData() {
        // An empty QFilter array loads every record; all narrowing happens afterwards on the
        // DataSet.
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_assetscard", StringUtils.join(getBillClumn(), ","), new QFilter[0]);
    }

    /**
     * 获取列名字段信息，存储在List<String>中
     */
    private List<String> getBillClumn() {
        List<String> queryList = getQueryList(reportColumns, "_c");
        // The status column is selected so the later where can test it, and id is aliased to
        // eafc_bill_fid so each row carries the key the form plugins read.
        queryList.add("eafc_data_stauts");
        queryList.add("id as eafc_bill_fid");
        return queryList;

    }
}
