/*
 * The runner of the platform stand-in (not platform code): the archive viewer's commands on the current view.
 * node X (a click on a tree node), check X,Y (the user checks these nodes, with their children), search KEY=V1,V2 ... fast=TEXT (the
 * filter panel's search), tree (prints the viewer's tree). A node is named by its id, its text, or a part of its text.
 */
package kd.bos.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ViewerCommands {

    /** Where the viewer keeps its tree (as JSON) in the page cache. */
    private static final String ROOT_KEY = "eafc_voucher_view_root_node_key";

    public static void register(Runner r) {
        r.register("node", (runner, args) -> FormCommands.act(runner,
            () -> control(TreeView.class).treeNodeClick(null, node(String.join(" ", args)).getId())));
        r.register("check", (runner, args) -> FormCommands.act(runner, () -> {
            List<String> ids = new ArrayList<>();
            for (String name : String.join(" ", args).split(",")) {
                List<TreeNode> checked = new ArrayList<>();
                collect(node(name.trim()), checked);
                for (TreeNode n : checked) {
                    if (!ids.contains(n.getId())) {
                        ids.add(n.getId());
                    }
                }
            }
            control(TreeView.class).treeNodeCheck(ids);
        }));
        r.register("search", (runner, args) -> FormCommands.act(runner, () -> {
            Map<String, QFilter> filters = new LinkedHashMap<>();
            List<QFilter> fast = new ArrayList<>();
            for (Map.Entry<String, String> kv : Runner.keyValues(args).entrySet()) {
                if ("fast".equals(kv.getKey())) {
                    fast.add(new QFilter("fast", "like", kv.getValue()));
                    continue;
                }
                List<Object> values = new ArrayList<>();
                for (String v : kv.getValue().split(",")) {
                    values.add(kv.getKey().endsWith(".id") ? (Object) Long.valueOf(v) : v);
                }
                filters.put(kv.getKey(), values.size() == 1 ? new QFilter(kv.getKey(), "=", values.get(0))
                    : new QFilter(kv.getKey(), "in", values));
            }
            control(FilterContainer.class).search(filters, fast);
        }));
        r.register("tree", (runner, args) -> FormCommands.act(runner, () -> print(runner, root(), "  ")));
    }

    private static FormView view() {
        FormView view = FormCommands.current();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Control> T control(Class<T> type) {
        for (Control c : view().controls().values()) {
            if (type.isInstance(c)) {
                return (T) c;
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " on " + view().getFormShowParameter().getFormId());
    }

    private static TreeNode root() {
        String json = view().getPageCache().get(ROOT_KEY);
        if (json == null) {
            throw new IllegalStateException("the viewer has no tree");
        }
        return SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    /** The node with that id, else the first (depth first) whose text is that name, else whose text contains it. */
    private static TreeNode node(String name) {
        List<TreeNode> all = new ArrayList<>();
        collect(root(), all);
        for (String how : Arrays.asList("id", "text", "part")) {
            for (TreeNode n : all) {
                String text = n.getText() == null ? "" : n.getText();
                if ("id".equals(how) ? name.equals(n.getId()) : "text".equals(how) ? name.equals(text) : text.contains(name)) {
                    return n;
                }
            }
        }
        throw new IllegalArgumentException("no tree node " + name);
    }

    private static void collect(TreeNode node, List<TreeNode> into) {
        into.add(node);
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            collect(child, into);
        }
    }

    private static void print(Runner r, TreeNode node, String indent) {
        r.out.println(indent + node.getText() + (node.getType() == null ? "" : " [" + node.getType() + "]"));
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            print(r, child, indent + "  ");
        }
    }
}
