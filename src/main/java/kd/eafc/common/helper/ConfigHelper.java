/*
 * Reads one global parameter value by key through the platform's cached single-row load.
 */
package kd.eafc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 全局参数(eafc_global_params)
 */
public class ConfigHelper {

    /**
     * 配置项的值, 没有配置时返回 null
     */
    public static String getValue(String key) {
        // The filter matches eafc_configkey exactly; when no row matches, the result is null.
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params",
                new QFilter("eafc_configkey", "=", key).toArray());
        return param == null ? null : param.getString("eafc_configvalue");
    }
}
