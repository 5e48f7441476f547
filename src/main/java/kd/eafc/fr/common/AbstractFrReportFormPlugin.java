/*
 * Base report plugin that lets users show or hide the entry-level columns of the reportlistap list
 * with two toolbar buttons. registerListener sends toolbar clicks to itemClick. A click sets or
 * clears the page-cache flag EAFC_SHOW_DETAIL_CACHE_KEY and runs refresh, and beforeQuery reads
 * that flag to hide or show the columns. beforeBindData and beforeQuery select the same columns: a
 * ReportColumn whose field key ends in _i or _k and whose date index has a dot after its first
 * character.
 */
package kd.eafc.fr.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.eafc.common.plugin.AbstractCommonReportFormPlugin;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFrReportFormPlugin extends AbstractCommonReportFormPlugin {
    public static final String SHOW_DETAIL_KEY = "eafc_show_detail";
    public static final String HIDE_DETAIL_KEY = "eafc_hide_detail";

    private static final Log log = LogFactory.getLog(AbstractFrReportFormPlugin.class);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(SHOW_DETAIL_KEY.equals(itemKey)){
            // The flag is kept in the page cache, so it is still there when beforeQuery reads it
            // on a later query.
            this.getView().getPageCache().put("EAFC_SHOW_DETAIL_CACHE_KEY", "1");
            this.getView().invokeOperation("refresh");

        }else if(HIDE_DETAIL_KEY.equals(itemKey)){
            // Removing the key, instead of storing another value, gives the same state as before
            // any click: columns hidden.
            this.getView().getPageCache().remove("EAFC_SHOW_DETAIL_CACHE_KEY");
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        ReportList reportList = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        List<String> entryList = new ArrayList<>();
        boolean isHasEntry = false;
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) column;
                String dateIndex = reportColumn.getDateIndex();
                String fieldKey = reportColumn.getFieldKey();
                if (!fieldKey.endsWith("_i") && !fieldKey.endsWith("_k"))
                    continue;
                if (StringUtil.isNotBlank(dateIndex)) {
                    // indexOf returns -1 when there is no dot and 0 for a leading dot, so both
                    // cases are skipped. For example, amount and .amount are ignored, while
                    // entry.amount counts.
                    if (dateIndex.indexOf(".") <= 0)
                        continue;
                    isHasEntry = true;
                }
            }
        }

        if(isHasEntry){
            this.getView().setVisible(true, new String[]{SHOW_DETAIL_KEY, HIDE_DETAIL_KEY});
        }else {
            this.getView().setVisible(false, new String[]{SHOW_DETAIL_KEY, HIDE_DETAIL_KEY});
        }
    }

    /**
     * 将分录字段隐藏
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        // The flag is null until the show button is clicked, so a fresh page hides the selected
        // columns by default.
        String showDetail = this.getView().getPageCache().get("EAFC_SHOW_DETAIL_CACHE_KEY");

        ReportList reportList = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        List<String> entryList = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) column;
                String dateIndex = reportColumn.getDateIndex();
                String fieldKey = reportColumn.getFieldKey();
                if (!fieldKey.endsWith("_i") && !fieldKey.endsWith("_k"))
                    continue;
                if (StringUtil.isNotBlank(dateIndex)) {
                    if (dateIndex.indexOf(".") <= 0) {
                        continue;
                    }
                    entryList.add(fieldKey);
                }
            }
        }
        // With no selected column, hideColumns is not called and column visibility stays
        // unchanged.
        if (!entryList.isEmpty()) {
            // Only the exact value 1 shows the columns; a missing value or any other value hides
            // them.
            if(StringUtils.isNotEmpty(showDetail) && "1".equals(showDetail)){
                this.hideColumns(entryList, false);
            }else{
                this.hideColumns(entryList, true);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, toolbar clicks never reach itemClick and both buttons do nothing.
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

}
