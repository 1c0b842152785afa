// Stand-in for the sibling module's tree list base (kd.tmc.fbp): loads each tree node's children from the plug-in when it is opened and filters the list by the clicked node.
package kd.tmc.fbp.formplugin.tree;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;

public abstract class AbstractTmcTreeList extends AbstractTreeListPlugin {

    /** The kinds of nodes, parent before child. */
    protected abstract List<TmcTreeNodeTypeProp> getTreeNodeTypeList();

    /** The children of a node. */
    protected abstract List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp currNode);

    /** The list filter of a clicked node. */
    protected abstract QFilter getBillListFilter(TmcTreeNodeProp currNode);

    /** The tree opens with the root's children. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeNode root = getTreeModel().getRoot();
        getTreeListView().getTreeView().queryTreeNodeChildren(root.getParentid(), root.getId());
    }

    /** A node is opened: its children are loaded once (again after they were cleared) and sent to the tree. */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeNode node = getNodeById(String.valueOf(e.getNodeId()));
        if (node == null || node.getChildren() != null) {
            return;
        }
        List<TreeNode> children = new ArrayList<>();
        for (TmcTreeNodeRefProp ref : loadTreeNodeList(new TmcTreeNodeProp(node, getTreeModel().getRoot(), getTreeNodeTypeList()))) {
            TreeNode child = new TreeNode(node.getId(), TmcTreeNodeProp.childId(node.getId(), ref), ref.getNodeName());
            child.setLeaf(getNodeIsLeaf(ref));
            children.add(child);
        }
        node.setChildren(children);
        getTreeListView().getTreeView().addNodes(children);
    }

    /** The clicked node's list filter goes on the event (the tree filter is the plug-in's own). */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        TreeNode node = getNodeById(String.valueOf(e.getNodeId()));
        QFilter nodeFilter = getBillListFilter(new TmcTreeNodeProp(node, getTreeModel().getRoot(), getTreeNodeTypeList()));
        if (nodeFilter != null) {
            e.getFilters().add(nodeFilter);
        }
    }

    protected TreeNode getNodeById(Object nodeId) {
        return getNodeById(String.valueOf(nodeId));
    }

    /** Whether a node to add has no children; by default a node of a leaf kind. */
    protected boolean getNodeIsLeaf(TmcTreeNodeRefProp nodeRef) {
        return nodeRef.getNodeType().getLeafMode() == TmcTreeNodeTypeProp.LeafMode.LEAF;
    }

    protected TreeNode getNodeById(String nodeId) {
        return getTreeModel().getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
    }
}
