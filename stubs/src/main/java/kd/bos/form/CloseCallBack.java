/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form;

/** Names the parent plug-in and action whose closedCallBack runs when the shown form closes. */
public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
