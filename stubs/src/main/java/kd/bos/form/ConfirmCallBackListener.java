/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form;

/** Names the plug-in whose confirmCallBack gets the answer of a confirm. */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
