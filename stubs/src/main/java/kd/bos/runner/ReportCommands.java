/*
 * The runner of the platform stand-in (not platform code): report and list commands on the current view.
 * query [KEY=VALUE | KEY>=VALUE | KEY<VALUE | KEY!=VALUE | KEY~TEXT | KEY=A..B ...] [fast=TEXT] [sort=KEY:asc|desc]
 * runs the query and prints the rows (numbered from 1); select ROWS (1,2 or all) selects rows; link FIELD ROW
 * clicks a cell's hyperlink; f7 FILTER lists what the base-data filter offers (after the plug-ins' F7 filters).
 */
package kd.bos.runner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.standin.form.FormHost;

public class ReportCommands {

    public static void register(Runner r) {
        FormHost.registerViewFactory("report", ReportView::new);
        FormHost.registerViewFactory("list", ListView::new);
        r.register("query", (runner, args) -> FormCommands.act(runner, () -> {
            List<String> conditions = new ArrayList<>();
            String fast = null;
            String sort = null;
            for (String arg : args) {
                if (arg.startsWith("fast=")) {
                    fast = arg.substring(5);
                } else if (arg.startsWith("sort=")) {
                    sort = arg.substring(5).replace(':', ' ');
                } else {
                    conditions.add(arg);
                }
            }
            FormView view = FormCommands.current();
            if (view instanceof ListView) {
                ((ListView) view).search(conditions, fast, sort);
            } else {
                report(view).search(conditions, fast, sort);
            }
        }));
        r.register("select", (runner, args) -> FormCommands.act(runner, () -> {
            FormView view = FormCommands.current();
            int total = view instanceof ListView ? ((ListView) view).rowCount() : report(view).reportList().getTotalRecords();
            int[] rows = "all".equals(args.get(0)) ? IntStream.rangeClosed(1, total).toArray()
                : java.util.Arrays.stream(args.get(0).split(",")).mapToInt(Integer::parseInt).toArray();
            for (int row : rows) {
                if (row < 1 || row > total) {
                    throw new IllegalArgumentException("no row " + row + " (rows 1.." + total + ")");
                }
            }
            if (view instanceof ListView) {
                ((ListView) view).selectRows(rows);
            } else {
                report(view).reportList().selectRows(rows, rows.length == 0 ? 0 : rows[0]);
            }
        }));
        r.register("f7", (runner, args) -> FormCommands.act(runner, () -> report(FormCommands.current()).f7(args.get(0))));
        r.register("link", (runner, args) -> FormCommands.act(runner, () -> {
            FormView view = FormCommands.current();
            int row = Integer.parseInt(args.get(1));
            if (view instanceof ListView) {
                ((ListView) view).hyperLinkClick(args.get(0), row);
            } else if (!(view instanceof ReportView)) {
                entryGrid(view, args.get(0)).hyperLinkClick(args.get(0), row - 1);
            } else {
                ReportList list = report(view).reportList();
                list.hyperLinkClick(args.get(0), row);
            }
        }));
    }

    /** The entry grid of a plain form whose entry holds the field. */
    private static EntryGrid entryGrid(FormView view, String field) {
        for (Control control : view.controls().values()) {
            if (control instanceof EntryGrid && ((EntryGrid) control).getEntryData().getDataEntitys().length > 0
                && ((EntryGrid) control).getEntryData().getDataEntitys()[0].getDynamicObjectType().getProperty(field) != null) {
                return (EntryGrid) control;
            }
        }
        throw new IllegalStateException("no entry grid shows " + field);
    }

    private static ReportView report(FormView view) {
        if (!(view instanceof ReportView)) {
            throw new IllegalStateException("the current form is not a report or list");
        }
        return (ReportView) view;
    }
}
