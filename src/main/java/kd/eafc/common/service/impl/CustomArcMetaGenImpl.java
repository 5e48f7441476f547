/*
 * Detaches archive records from the given boxes. It finds every record whose box is in the list,
 * clears the box and box number on each, and saves them all back in one batch.
 */
package kd.eafc.common.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.service.ICustomArcMetaGen;

public class CustomArcMetaGenImpl implements ICustomArcMetaGen {

    /**
     * 回收盒号：仍指向这些盒子的档案解除盒子和盒号
     */
    @Override
    public void removeArchiveBoxNums(List<Long> boxIds) {
        // Only the ids of records that still point at any of the boxes are queried here. The full
        // objects are loaded by these ids on the next line.
        Object[] ids = QueryServiceHelper.query("eafc_base_bill", "id", new QFilter[]{new QFilter("eafc_box", "in", boxIds)})
                .stream().map(row -> row.get("id")).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        for (DynamicObject bill : bills) {
            // The box reference becomes id 0 and the number becomes an empty string, which
            // together detach the record from its box.
            bill.set("eafc_box", 0L);
            bill.set("eafc_box_no", "");
        }
        SaveServiceHelper.save(bills);
    }
}
