/*
 * Shows vouchers in an embedded image viewer. Each voucher id passed in the "voucherId" custom
 * parameter is loaded, and its file sign and file code form a business number. An image-review URL
 * is then built on a base address read from global parameters. Without that address an error
 * notification is shown and the iframe is left unset.
 */
package kd.eafc.fr.formplugin.search;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 凭证前端预览
 */
public class FormVoucherViewFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> voucherIds = (List<String>) formShowParameter.getCustomParam("voucherId");
        // Each id is loaded separately, so a sign "A" with code "001" becomes "A_001".
        List<String> vouchers = voucherIds.stream().map(voucherId -> {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(voucherId, "eafc_voucher", "id,eafc_file_sign,eafc_file_code");
            return String.format("%s_%s", dynamicObject.getString("eafc_file_sign"), dynamicObject.getString("eafc_file_code"));
        }).collect(Collectors.toList());
        // The base address is checked only after every voucher has been loaded.
        if (null == getUnifiedAccessUrl()) {
            this.getView().showErrorNotification("未配置统一调阅地址");
            return;
        }
        // The tenant id is sent as the user, and two vouchers give bizNo=A_001,B_002.
        String fileUrl = String.format("%s/m22/imageReview?appID=archive&user=%s&bizNo=%s", getUnifiedAccessUrl(), RequestContext.get().getTenantId(), StringUtils.join(vouchers, ","));
        IFrame iFrame = this.getView().getControl("eafc_iframeap");
        iFrame.setSrc(fileUrl);
    }

    /**
     * Returns the value of the cached global-parameter row keyed unified_access_url, or null when
     * no such row exists.
     */
    private String getUnifiedAccessUrl() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_url");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        return null;
    }
}
