/*
 * Base form plugin that registers item click listeners for the keys a subclass returns.
 */
package kd.eafc.common.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 单据插件基类：监听子类给出的控件的点击
 */
public abstract class AbstractCommonBillPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> keys = getListenerCustomKeys();
        // Registration is skipped for an empty list; the subclass must return a list, not null.
        if (!keys.isEmpty()) {
            this.addItemClickListeners(keys.toArray(new String[0]));
        }
    }

    /**
     * 需要监听点击的控件标识
     */
    protected abstract List<String> getListenerCustomKeys();
}
