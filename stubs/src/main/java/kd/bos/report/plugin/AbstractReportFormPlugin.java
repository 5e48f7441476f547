/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.SortAndFilterEvent;

/** The platform's base of a report form's plug-ins: the report events (empty unless overridden). */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** Before the query: false refuses it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam queryParam) {
    }

    /** Called by the report host at the filter panel's set-up. */
    public void fireFilterContainerInit(FilterContainerInitEvent evt, ReportQueryParam queryParam) {
        filterContainerInit(evt, queryParam);
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }

    public ReportQueryParam getQueryParam() {
        return ((ReportView) getView()).getQueryParam();
    }
}
