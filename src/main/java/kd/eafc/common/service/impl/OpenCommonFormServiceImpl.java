/*
 * Opens the location list in a new main tab, filtered to the single location that an archive
 * record points at.
 */
package kd.eafc.common.service.impl;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.service.OpenCommonFormService;

public class OpenCommonFormServiceImpl implements OpenCommonFormService {

    /**
     * 打开位置列表（eafc_shelf_location），定位到档案所在位置
     */
    @Override
    public void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject baseBill) {
        // The record must have a location set, because a null location object would throw here.
        // FormShowUtil.showStoreManageByBillId checks for this before it calls.
        Object locationId = baseBill.getDynamicObject("eafc_shelf_location_obj").getPkValue();
        ListShowParameter parameter = new ListShowParameter();
        // The generic list form is opened with the location entity as its bill form, so the list
        // shows location rows.
        parameter.setFormId("bos_list");
        parameter.setBillFormId("eafc_shelf_location");
        parameter.setCaption("位置树管理");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Filtering on the location's id narrows the list to the archive's own position in the
        // location tree.
        parameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("id", "=", locationId)), null));
        plugin.getView().showForm(parameter);
    }
}
