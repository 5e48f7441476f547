/*
 * The runner of the platform stand-in (not platform code): form commands. open, item, click, set, show, follow,
 * close, confirm, op, event act on the current view (the top of a stack of open views); after each command the
 * lines the views recorded are printed.
 */
package kd.bos.runner;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.data.Values;
import kd.bos.standin.form.FormHost;

public class FormCommands {

    private static final Deque<FormView> VIEWS = new ArrayDeque<>();

    /** The view the form commands act on (the last opened one still open), or null. */
    public static FormView current() {
        return VIEWS.peek();
    }

    /** Opens a form as the runner's current view (a child of parent when given). */
    public static FormView open(FormShowParameter p, FormView parent) {
        FormView view = (FormView) FormHost.open(p, parent);
        VIEWS.push(view);
        return view;
    }

    public static void register(Runner r) {
        VIEWS.clear();
        FormView.drainJournal();
        r.register("open", (runner, args) -> act(runner, () -> {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(args.get(0));
            for (Map.Entry<String, String> kv : Runner.keyValues(args.subList(1, args.size())).entrySet()) {
                p.setCustomParam(kv.getKey(), value(kv.getValue()));
            }
            open(p, null);
        }));
        r.register("item", (runner, args) -> act(runner, () -> view().itemClick(args.get(0))));
        r.register("click", (runner, args) -> act(runner, () -> {
            Object control = view().getControl(args.get(0));
            if (!(control instanceof Button)) {
                throw new IllegalArgumentException("no button " + args.get(0));
            }
            ((Button) control).click();
        }));
        r.register("set", (runner, args) -> act(runner, () -> {
            ((DataModel) view().getModel()).setValueByUser(args.get(0), value(args.get(1)),
                args.size() > 2 ? Integer.valueOf(args.get(2)) : null);
        }));
        r.register("show", (runner, args) -> act(runner, () -> show(runner, view())));
        r.register("follow", (runner, args) -> act(runner, () -> {
            FormShowParameter p = view().lastShown();
            if (p == null) {
                throw new IllegalStateException("no form was shown");
            }
            open(p, view());
        }));
        r.register("close", (runner, args) -> act(runner, () -> view().close()));
        r.register("confirm", (runner, args) -> act(runner,
            () -> view().answerConfirm("yes".equalsIgnoreCase(args.get(0)) ? MessageBoxResult.Yes : MessageBoxResult.No)));
        r.register("op", (runner, args) -> act(runner, () -> view().invokeOperation(args.get(0))));
        r.register("event", (runner, args) -> act(runner, () -> view().customEvent(args.get(0), args.size() > 1 ? args.get(1) : null)));
    }

    /** Runs a command, then prints what the views recorded and drops the closed views. */
    public static void act(Runner r, Runnable command) {
        try {
            command.run();
            CountDown.endRunning();
        } finally {
            report(r);
        }
    }

    /** Prints the lines the views recorded since the last command; drops closed views from the stack. */
    public static void report(Runner r) {
        for (String line : FormView.drainJournal()) {
            r.out.println("  " + line);
        }
        while (!VIEWS.isEmpty() && VIEWS.peek().isClosed()) {
            VIEWS.pop();
        }
    }

    private static FormView view() {
        if (VIEWS.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return VIEWS.peek();
    }

    /** A command value: JSON when it parses (whole numbers as Long), else the text. */
    static Object value(String text) {
        try {
            Object v = JSON.parse(text);
            return v instanceof Integer ? Long.valueOf((Integer) v) : v;
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static void show(Runner r, FormView view) {
        r.out.println("  form " + view.getFormShowParameter().getFormId() + " caption=" + view.getFormShowParameter().getCaption());
        DynamicObject data = view.getModel().getDataEntity(true);
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                r.out.println("  " + p.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    r.out.println("    [" + i + "] " + fields(rows.get(i)));
                }
            } else if (!"id".equals(p.getName()) || !Long.valueOf(0L).equals(data.get("id"))) {
                r.out.println("  " + p.getName() + " = " + text(data.get(p.getName())));
            }
        }
        List<String> log = view.log();
        r.out.println("  recorded: " + log.size() + " lines");
        for (String line : log) {
            r.out.println("    " + line);
        }
    }

    private static String fields(DynamicObject row) {
        StringJoiner joiner = new StringJoiner(", ");
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            Object v = row.get(p.getName());
            if (v != null && !("id".equals(p.getName()) && Long.valueOf(0L).equals(v))) {
                joiner.add(p.getName() + "=" + text(v));
            }
        }
        return joiner.toString();
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return Values.format((Date) v);
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }
}
