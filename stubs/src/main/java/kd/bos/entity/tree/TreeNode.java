/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of a tree view: id, parent id, text, type, data and children (null until one is added). */
public class TreeNode implements Serializable {

    private String id;
    private String parentid;
    private String text;
    private String type;
    private Object data;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentId, String id, String text, boolean isOpened) {
        this(parentId, id, text);
        this.isOpened = isOpened;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addChild(node);
        }
    }

    /** This node or a descendant at most maxDepth levels down with that id, or null. */
    public TreeNode getTreeNode(String id, int maxDepth) {
        return find(this, id, false, maxDepth);
    }

    public TreeNode getTreeNodeByText(String text, int maxDepth) {
        return find(this, text, true, maxDepth);
    }

    /** Removes the descendant with that id. */
    public void deleteChildNode(String id) {
        if (children != null && !children.removeIf(c -> id.equals(c.id))) {
            for (TreeNode c : children) {
                c.deleteChildNode(id);
            }
        }
    }

    private static TreeNode find(TreeNode node, String key, boolean byText, int depth) {
        if (key.equals(byText ? node.text : node.id)) {
            return node;
        }
        if (node.children != null && depth > 0) {
            for (TreeNode c : node.children) {
                TreeNode found = find(c, key, byText, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
