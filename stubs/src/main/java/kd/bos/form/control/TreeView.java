/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/** A tree of nodes; clicks and checks update its state and go to its listeners. */
public class TreeView extends Control {

    /** The focused, selected and checked nodes (nodes as maps with id, parentid, text). */
    public static class TreeState {
        private String focusNodeId;
        private final List<String> checkedNodeIds = new ArrayList<>();
        private final List<Map<String, Object>> checkedNodes = new ArrayList<>();
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public String getSelectedNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return checkedNodes;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }
    }

    private final TreeState treeState = new TreeState();
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void setMulti(boolean multi) {
        record("multi=" + multi);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        record("addNode " + node.getId() + " " + node.getText());
    }

    public void deleteAllNodes() {
        roots.clear();
        record("deleteAllNodes");
    }

    /**
     * Only recorded, and no expanded state is kept, whereas the platform tree opens the node on
     * the page; collapse below works the same way.
     */
    public void expand(String nodeId) {
        record("expand " + nodeId);
    }

    public void collapse(String nodeId) {
        record("collapse " + nodeId);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        record("focus " + node.getId());
    }

    public void showNode(String nodeId) {
        record("showNode " + nodeId);
    }

    /**
     * Empty here, so the setting is neither kept nor recorded, unlike the platform tree, which
     * shows or hides its root node.
     */
    public void setRootVisible(boolean visible) {
    }

    /**
     * Empty here as well, like setDroppable below; the platform tree uses these settings to allow
     * dragging and dropping nodes.
     */
    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId());
        }
        check(ids);
        record("checked " + ids);
    }

    /** A click on a node (by the user or the code): focuses and selects it, then tells the listeners. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        treeState.selectedNodes.clear();
        treeState.selectedNodes.add(nodeMap(nodeId));
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    /** The user checks these nodes (and unchecks the others), then the listeners are told. */
    public void treeNodeCheck(List<String> nodeIds) {
        check(nodeIds);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this));
        }
    }

    private void check(List<String> nodeIds) {
        treeState.checkedNodeIds.clear();
        treeState.checkedNodes.clear();
        for (String id : nodeIds) {
            treeState.checkedNodeIds.add(id);
            treeState.checkedNodes.add(nodeMap(id));
        }
    }

    private Map<String, Object> nodeMap(String nodeId) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", nodeId);
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (node != null) {
                map.put("parentid", node.getParentid());
                map.put("text", node.getText());
                break;
            }
        }
        return map;
    }
}
