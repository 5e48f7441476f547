/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.report.queryds;

import java.util.ArrayList;
import java.util.List;

/** The filter-form fields of a report (from the form metadata's "filters"). */
public class ReportFilterFieldConfig {
    private final List<ReportFilterField> reportFilterFields = new ArrayList<>();

    public List<ReportFilterField> getReportFilterFields() {
        return reportFilterFields;
    }
}
