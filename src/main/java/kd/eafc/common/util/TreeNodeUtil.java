/*
 * Filters and converts platform TreeNode trees. Each search walks depth-first from the root at
 * level 0 and never goes below maxLevel, so deeper nodes are never seen, and results come out in
 * pre-order. Three queries are built on that walk: selected nodes with all their descendants,
 * selected nodes with all their ancestors, and the map of root-to-node paths from which the
 * ancestor query is derived. Two converters round-trip a tree through JSON with the keys id,
 * parentid, text, type and children.
 */
package kd.eafc.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * 树节点操作; maxLevel 为从根(第 0 层)往下查找的最大层数
 */
public class TreeNodeUtil {

    /**
     * 指定 id 的节点及其所有子孙节点(先序, 不重复)
     */
    public static List<TreeNode> getTreeNodeListByIds(TreeNode root, List<String> ids, int maxLevel) {
        List<TreeNode> result = new ArrayList<>();
        // The ids go into a set for constant-time lookups, so a null ids list throws here.
        collectByIds(root, new HashSet<>(ids), false, 0, maxLevel, result);
        return result;
    }

    private static void collectByIds(TreeNode node, Set<String> ids, boolean parentHit, int level, int maxLevel,
            List<TreeNode> result) {
        if (node == null || level > maxLevel) {
            return;
        }
        // Once a node matches, hit passes down to its children, so every descendant within
        // maxLevel is added even when it is not listed. Each node is visited once, so no node is
        // added twice. For example, ids {B} on A(B(C),D) gives B and C.
        boolean hit = parentHit || ids.contains(node.getId());
        if (hit) {
            result.add(node);
        }
        for (TreeNode child : children(node)) {
            collectByIds(child, ids, hit, level + 1, maxLevel, result);
        }
    }

    /**
     * 指定 id 的节点及其直到根的所有父节点(先序, 不重复)
     */
    public static List<TreeNode> getTreeNodeListWithParentIds(TreeNode root, List<String> ids, int maxLevel) {
        Set<String> keep = new HashSet<>();
        // Every node on a path from the root to a found id is kept. An id that is not found within
        // maxLevel adds nothing.
        for (List<String> path : getTreeNodeParentMap(root, ids, maxLevel).values()) {
            keep.addAll(path);
        }
        List<TreeNode> result = new ArrayList<>();
        collectKept(root, keep, 0, maxLevel, result);
        return result;
    }

    private static void collectKept(TreeNode node, Set<String> keep, int level, int maxLevel, List<TreeNode> result) {
        // Pruning at the first node outside keep loses nothing, because paths start at the root
        // and so a kept node's ancestors are always kept too. For example, ids {C} on A(B(C),D)
        // keeps A, B and C and drops D.
        if (node == null || level > maxLevel || !keep.contains(node.getId())) {
            return;
        }
        result.add(node);
        for (TreeNode child : children(node)) {
            collectKept(child, keep, level + 1, maxLevel, result);
        }
    }

    /**
     * id -> 根到该节点的路径上的节点 id(含自身)
     */
    public static Map<String, List<String>> getTreeNodeParentMap(TreeNode root, List<String> ids, int maxLevel) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        // Null or empty ids give an empty map without walking the tree.
        if (ids != null && !ids.isEmpty()) {
            collectPaths(root, new HashSet<>(ids), new LinkedList<>(), 0, maxLevel, result);
        }
        return result;
    }

    private static void collectPaths(TreeNode node, Set<String> ids, LinkedList<String> path, int level, int maxLevel,
            Map<String, List<String>> result) {
        if (node == null || level > maxLevel) {
            return;
        }
        // One shared stack holds the path: a node is pushed on entry and popped on exit, so at
        // each node the stack holds exactly the chain from the root to that node.
        path.addLast(node.getId());
        if (ids.contains(node.getId())) {
            // A copy is stored because the stack keeps changing. If an id occurs twice in the
            // tree, the path found later in pre-order wins.
            result.put(node.getId(), new ArrayList<>(path));
        }
        for (TreeNode child : children(node)) {
            collectPaths(child, ids, path, level + 1, maxLevel, result);
        }
        // This pop matches the push above. The early return happens before any push, so the stack
        // stays balanced.
        path.removeLast();
    }

    public static JSONObject convertToJsonObject(TreeNode node) {
        JSONObject obj = new JSONObject();
        obj.put("id", node.getId());
        obj.put("parentid", node.getParentid());
        obj.put("text", node.getText());
        obj.put("type", node.getType());
        // The children key is written only when the node has a child list, so a leaf with null
        // children gets no such key.
        if (node.getChildren() != null) {
            JSONArray children = new JSONArray();
            for (TreeNode child : node.getChildren()) {
                children.add(convertToJsonObject(child));
            }
            obj.put("children", children);
        }
        return obj;
    }

    public static TreeNode convertJsonObjectToTreeNode(JSONObject obj) {
        // The TreeNode constructor takes parentid, id and text in that order.
        TreeNode node = new TreeNode(obj.getString("parentid"), obj.getString("id"), obj.getString("text"));
        node.setType(obj.getString("type"));
        JSONArray children = obj.getJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                node.addChild(convertJsonObjectToTreeNode(children.getJSONObject(i)));
            }
        }
        return node;
    }

    /**
     * Null children become an empty list, so the walks above need no null check.
     */
    private static Collection<TreeNode> children(TreeNode node) {
        return node.getChildren() == null ? new ArrayList<>() : node.getChildren();
    }
}
