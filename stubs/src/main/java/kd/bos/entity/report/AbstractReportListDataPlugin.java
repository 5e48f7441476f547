/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * The platform's base of a report's data plug-in. For each query the report host makes a new instance, gives it the
 * query parameter, calls getColumns with the report list's columns, then query.
 */
public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        return null;
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
