// Stand-in for the host platform's tree node (kd.bos): parent id, id, text and its open/expand flags.
package kd.bos.entity.tree;

public class TreeNode {

    private final String parentid;
    private final String id;
    private final String text;
    private boolean isOpened;
    private boolean expend;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    @Override
    public String toString() {
        return parentid + " > " + id + " " + text + (isOpened ? " opened" : "") + (expend ? " expend" : "");
    }

    private java.util.List<TreeNode> children;

    private boolean leaf;

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** The child nodes; null while they have not been loaded. */
    public java.util.List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(java.util.List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new java.util.ArrayList<>();
        }
        children.add(child);
    }

    /** This node or a node below it (at most depth levels down) with the id; null when none. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (id.equals(nodeId)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
