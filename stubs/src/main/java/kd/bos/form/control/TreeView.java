// Stand-in for the host platform's tree view control (kd.bos): its node click and expansion listeners and its focus state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    /** Whether each node sent to the tree has children, as the client shows it (it reports this with the focused node). */
    private final Map<String, Boolean> parents = new LinkedHashMap<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        treeNodeQueryListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        treeNodeClickListeners.clear();
        treeNodeQueryListeners.clear();
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** A user's click on a node: it takes the focus, then each click listener hears it. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focus(parentId, nodeId, parents.get(nodeId));
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** A node is opened: each expansion listener is asked for its children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(treeNodeQueryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    public void focusNode(TreeNode node) {
        treeState.focus(node.getParentid(), node.getId(), parents.get(node.getId()));
        send("focusNode " + node.getId());
    }

    public void expand(String nodeId) {
        send("expand " + nodeId);
    }

    /** What the client reports of the tree: the focused node (id, parentid, isParent for a node it was sent). */
    public static class TreeState {

        private Map<String, Object> focusNode;

        void focus(String parentId, String nodeId, Boolean isParent) {
            focusNode = new LinkedHashMap<>();
            focusNode.put("id", nodeId);
            focusNode.put("parentid", parentId);
            if (isParent != null) {
                focusNode.put("isParent", isParent);
            }
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }
    }

    /** Nodes sent to the tree. */
    public void addNodes(List<TreeNode> nodes) {
        List<String> shown = new ArrayList<>();
        for (TreeNode node : nodes) {
            shown.add(node.getId() + " " + node.getText());
            parents.put(node.getId(), !node.isLeaf());
        }
        send("addNodes " + shown);
    }

    /** A node taken off the tree. */
    public void deleteNode(String parentId, String nodeId) {
        send("deleteNode " + nodeId);
    }
}
