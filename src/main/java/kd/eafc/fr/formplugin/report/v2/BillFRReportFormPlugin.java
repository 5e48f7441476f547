/*
 * Declares an empty utility class with no members or behavior.
 */
package kd.eafc.fr.formplugin.report.v2;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.filter.ReportFilter;
import kd.eafc.common.plugin.AbstractCommonReportFormPlugin;
import kd.eafc.fr.formplugin.report.util.FilterUtils;

/**
 * 单据查询报表的表单插件
 */
public class BillFRReportFormPlugin extends AbstractCommonReportFormPlugin implements HyperLinkClickListener {

    private final static Log log = LogFactory.getLog(BillFRReportFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The filter panel is looked up by its control key, and the null check lets the form load
        // even when that control is absent.
        ReportFilter rf = getControl("reportfilterap");
        // 过滤面板增加点击监听。
        if (rf != null) {
            rf.addItemClickListener(this);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Runs before every query, so the extra values from the current model state reach the
        // report data source.
        FilterUtils.setOtherParam(queryParam, this.getModel(), Sets.newHashSet('v'));
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org_cf");
        // Checks stop at the first failure, so the user sees one tip at a time, with the
        // organization first.
        if (org == null) {
            this.getView().showTipNotification("请选择业务组织。");
            return false;
        }
        DynamicObject eafcBookType = filterInfo.getDynamicObject("eafc_book_type_cf");
        if (eafcBookType == null) {
            this.getView().showTipNotification("请选择账簿类型。");
            return false;
        }

        BigDecimal eafcAmountMin = filterInfo.getBigDecimal("eafc_amount_min_cf");
        BigDecimal eafcAmountMax = filterInfo.getBigDecimal("eafc_amount_max_cf");
        // A zero bound counts as unset, so the range is compared only when both bounds are
        // nonzero: min 500 and max 100 is rejected, while min 500 and max 0 passes.
        if (eafcAmountMin.compareTo(BigDecimal.ZERO) != 0 && eafcAmountMax.compareTo(BigDecimal.ZERO) != 0) {
            if (eafcAmountMin.compareTo(eafcAmountMax) > 0) {
                this.getView().showTipNotification("最小金额不能大于最大金额。");
                return false;
            }
        }
        // Parent validation runs only after all local checks have passed.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }


}
