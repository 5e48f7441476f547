/*
 * Base for report form plugins: passes a show-detail switch to the data query and can hide or show
 * columns by key.
 */
package kd.eafc.common.plugin;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 报表界面插件基类
 */
public abstract class AbstractCommonReportFormPlugin extends AbstractReportFormPlugin {

    /**
     * 查询时把页面缓存中的“显示明细”开关交给取数插件（自定义参数 EAFC_REPORT_SHOW_DETAIL）
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Passes whatever the page cache holds under the key, which is null if nothing was stored.
        queryParam.getCustomParam().put("EAFC_REPORT_SHOW_DETAIL", this.getPageCache().get("EAFC_SHOW_DETAIL_CACHE_KEY"));
    }

    /**
     * 按列标识隐藏（hide 为 true）或显示报表列
     */
    protected void hideColumns(List<String> fieldKeys, boolean hide) {
        // Only ReportColumn entries of the reportlistap control change; other column kinds are
        // left as they are.
        ReportList reportList = this.getControl("reportlistap");
        for (AbstractReportColumn column : reportList.getColumns()) {
            if (column instanceof ReportColumn && fieldKeys.contains(((ReportColumn) column).getFieldKey())) {
                ((ReportColumn) column).setHide(hide);
            }
        }
    }
}
