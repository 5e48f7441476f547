/*
 * Opens archive viewing pages from plugins and views. Six of the seven entry points end in one of
 * two parameter builders: the detail form, which gets a one-element voucherId list, or the
 * single-file form, which gets one custom parameter. Lookups by unique id, by invoice file or by
 * archive location query the database first and show a tip notification instead of a form when
 * nothing is found. The location case hands off to OpenCommonFormServiceImpl.
 */
package kd.eafc.common.util.formshow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.service.impl.OpenCommonFormServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 档案查看的页面跳转
 */
public class FormShowUtil {

    /**
     * 批量调阅（档案详情）
     */
    public static final String DETAIL_FORM = "eafc_voucher_details";

    /**
     * 单文件查看
     */
    public static final String SINGLE_FILE_FORM = "eafc_fr_search_byfile";

    /**
     * Passes the record id as the rowId parameter without any lookup.
     */
    public static void showSingleFileOfBaseBillId(String caption, long baseBillId, IFormView view) {
        view.showForm(singleFileParameter(caption, "rowId", baseBillId));
    }

    public static void showSingleFileOfInvoiceId(String caption, Long invoiceId, IFormView view) {
        DynamicObject invoice = QueryServiceHelper.queryOne("eafc_invoice", "download_url,snapshot_url",
                new QFilter[]{new QFilter("id", "=", invoiceId)});
        // download_url is preferred and snapshot_url is used when it is blank. A missing invoice,
        // or both urls blank, ends in the tip below.
        String url = invoice == null ? null : StringUtils.defaultIfBlank(invoice.getString("download_url"), invoice.getString("snapshot_url"));
        if (StringUtils.isBlank(url)) {
            view.showTipNotification("没有找到对应的发票文件");
            return;
        }
        view.showForm(singleFileParameter(caption, "file", url));
    }

    public static void showBatchViewByBillId(AbstractFormPlugin plugin, String billId) {
        // Behaves exactly like showVoucherOfId. The plugin is used only for its view.
        showVoucherOfId(billId, plugin.getView());
    }

    /**
     * 查看档案的存放位置
     */
    public static void showStoreManageByBillId(AbstractFormPlugin plugin, String billId) {
        // billId must parse as a long, otherwise Long.valueOf throws.
        DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), "eafc_base_bill");
        // A record without a location counts as not shelved. This check keeps the location service
        // from dereferencing a null location.
        if (baseBill == null || baseBill.getDynamicObject("eafc_shelf_location_obj") == null) {
            plugin.getView().showTipNotification("档案未上架");
            return;
        }
        new OpenCommonFormServiceImpl().openShelfLocationForm(plugin, baseBill);
    }

    public static void showVoucherOfUuid(String uniqueId, IFormView view) {
        FormShowParameter parameter = formShowUtils(uniqueId);
        if (parameter == null) {
            view.showTipNotification("没有找到对应的单据");
            return;
        }
        view.showForm(parameter);
    }

    public static void showVoucherOfId(String baseBillId, IFormView view) {
        // baseBillId must be numeric, otherwise Long.valueOf throws.
        view.showForm(detailParameter(Long.valueOf(baseBillId)));
    }

    public static void showInvoiceOfId(String invoiceId, IFormView view) {
        FormShowParameter parameter = detailParameter(Long.valueOf(invoiceId));
        // This opens the same detail form as for archive records. The only difference is the extra
        // sourceType parameter, set to 3.
        parameter.setCustomParam("sourceType", "3");
        view.showForm(parameter);
    }

    /**
     * 按档案唯一标识打开档案详情的参数，档案不存在时为 null
     */
    public static FormShowParameter formShowUtils(String uniqueId) {
        // A blank id skips the query. Otherwise the record is matched on eafc_uniqueid and only
        // its id is read.
        DynamicObject baseBill = StringUtils.isBlank(uniqueId) ? null
                : QueryServiceHelper.queryOne("eafc_base_bill", "id", new QFilter[]{new QFilter("eafc_uniqueid", "=", uniqueId)});
        return baseBill == null ? null : detailParameter(baseBill.getLong("id"));
    }

    private static FormShowParameter detailParameter(Long id) {
        // voucherId is always passed as a list, even for a single id.
        List<Long> ids = new ArrayList<>(1);
        ids.add(id);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DETAIL_FORM);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("voucherId", ids);
        return parameter;
    }

    private static FormShowParameter singleFileParameter(String caption, String key, Object value) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SINGLE_FILE_FORM);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The key decides what the single-file page receives: rowId with a record id, or file with
        // a url.
        parameter.setCustomParam(key, value);
        return parameter;
    }
}
