/*
 * Saves archive records and copies their box fields onto each record's linked business bill. All
 * records are first saved in one batch. Then, for each eafc_base_bill, the bill with the same
 * primary key is loaded from the entity named by the record's business type, the box fields that
 * entity defines are copied onto it, and the bill is saved by itself.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组卷/装盒信息同步
 */
public class VolumeUtil {

    /**
     * These are the box fields copied to the business bill. Any field that the bill's entity lacks
     * is skipped.
     */
    private static final String[] BOX_FIELDS = {"eafc_box", "eafc_box_no", "eafc_box_status", "fpy_box_user", "fpy_box_date", "fpy_box_serial"};

    /**
     * 保存档案的盒信息，并同步到档案的业务单据（eafc_business.eafc_billid 指明的实体，同一 id）
     */
    public static void syncBaseBillData(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
        for (DynamicObject bill : bills) {
            // Objects of other entity types were still saved above, but they are not synced.
            if (!"eafc_base_bill".equals(bill.getDataEntityType().getName())) {
                continue;
            }
            DynamicObject business = bill.getDynamicObject("eafc_business");
            String entity = business == null ? null : business.getString("eafc_billid");
            DynamicObject concrete = StringUtil.isBlank(entity) ? null : BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity);
            // Nothing is synced when there is no business type, the entity name is blank, or no
            // bill with this id exists.
            if (concrete == null) {
                continue;
            }
            for (String field : BOX_FIELDS) {
                // Only properties that the target entity defines are written.
                if (concrete.getDataEntityType().getProperty(field) != null) {
                    concrete.set(field, bill.get(field));
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{concrete});
        }
    }
}
