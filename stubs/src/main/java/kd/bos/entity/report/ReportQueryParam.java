/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.queryds.ReportFilterFieldConfig;

/** What a report query is run with: the filter, the custom params, the sort ("fieldKey asc|desc"). */
public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();
    private String sortInfo;
    private final ReportFilterFieldConfig reportFilterFieldConfig = new ReportFilterFieldConfig();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public ReportFilterFieldConfig getReportFilterFieldConfig() {
        return reportFilterFieldConfig;
    }
}
