/*
 * Fills this form with one stored eafc_voucher record's header fields and entry rows when the
 * form's new data is created. The record id comes from the voucherId custom parameter of the
 * form's show parameters. Nothing is filled when that id is empty or no record is found.
 */
package kd.eafc.fr.formplugin.report;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class ViewVoucherItemFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params =   this.getView().getFormShowParameter().getCustomParams();
        if(StringUtil.isNotEmpty(params.get("voucherId"))){
            // The id is passed to loadSingle exactly as it came from the custom parameters.
            DynamicObject voucherObj =    BusinessDataServiceHelper.loadSingle(params.get("voucherId") ,  "eafc_voucher");
            if(null != voucherObj){
                    // The period is stored as a date but set on the form as year-month text, with
                    // a four-digit year and a two-digit month joined by a dash.
                    this.getModel().setValue("eafc_period", DateUtils.format(voucherObj.getDate("eafc_period"),"yyyy-MM"));
                    this.getModel().setValue("eafc_voucher_type", voucherObj.get("eafc_voucher_type"));
                    this.getModel().setValue("eafc_vouchernum", voucherObj.get("eafc_vouchernum"));
                    DynamicObjectCollection itemObjs =    voucherObj.getDynamicObjectCollection("eafc_entryentity");
                    // A voucher with a null or empty entry collection gets no entry rows, so no
                    // blank rows are added.
                    if(CollectionUtils.isNotEmpty(itemObjs)){
                        // All rows are added in one call. The returned array holds the new row
                        // indexes in order, so index[i] is the row that receives the i-th source
                        // entry.
                        int[]  index =    this.getModel().batchCreateNewEntryRow("eafc_entryentity" , itemObjs.size());
                        int i = 0 ;
                        for (DynamicObject itemObj:itemObjs) {
                            this.getModel().setValue("eafc_account_code", itemObj.get("eafc_account_code") , index[i]);
                            this.getModel().setValue("eafc_account_name", itemObj.get("eafc_account_name") , index[i]);
                            this.getModel().setValue("eafc_abstract", itemObj.get("eafc_abstract") , index[i]);
                            this.getModel().setValue("eafc_debit", itemObj.get("eafc_debit") , index[i]);
                            this.getModel().setValue("eafc_credit", itemObj.get("eafc_credit") , index[i]);
                            this.getModel().setValue("eafc_account_dimensions", itemObj.get("eafc_account_dimensions") , index[i]);
                            i++;
                        }
                    }
            }
        }
    }
}
