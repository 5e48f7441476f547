/*
 * Stops a list from opening when the license check for the eafc product returns a reason.
 */
package kd.eafc.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.standin.license.LicenseService;

/**
 * 需要产品许可的列表：打开前向许可服务确认产品已获许可，未获许可则不打开，并说明原因
 */
public class LicenseListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(LicenseListPlugin.class);

    private static final String PRODUCT_ID = "eafc";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A null reason means the product is licensed; any non-null text cancels the opening, is
        // shown to the user and is logged with the form id.
        String refuseReason = LicenseService.check(PRODUCT_ID);
        if (refuseReason != null) {
            log.info("列表{}未打开：{}", e.getFormShowParameter().getFormId(), refuseReason);
            e.setCancelMessage(refuseReason);
            e.setCancel(true);
        }
    }
}
