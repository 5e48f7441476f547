/*
 * The runner of the platform stand-in (not platform code): list commands. child FORM_ID key=json ... opens a form as a
 * child of the current view, as a form does that shows another inside it (the box card shows the box's files).
 */
package kd.bos.runner;

import java.util.Map;

import kd.bos.form.FormShowParameter;

public class ListCommands {

    public static void register(Runner r) {
        r.register("child", (runner, args) -> FormCommands.act(runner, () -> {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(args.get(0));
            for (Map.Entry<String, String> kv : Runner.keyValues(args.subList(1, args.size())).entrySet()) {
                p.setCustomParam(kv.getKey(), FormCommands.value(kv.getValue()));
            }
            FormCommands.open(p, FormCommands.current());
        }));
    }
}
