/*
 * Contract for opening, from a form plugin, the location page of an archive record.
 */
package kd.eafc.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

public interface OpenCommonFormService {

    /**
     * 跳转到档案所在位置的位置树管理页面
     */
    void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject baseBill);
}
