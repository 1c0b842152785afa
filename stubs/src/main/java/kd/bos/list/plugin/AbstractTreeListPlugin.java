// Stand-in for the host platform's tree list plug-in base (kd.bos): a list page with a left tree ("treeview") whose clicked node filters the list.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, TreeNodeQueryListener {

    /** One tree per page, shared by the page's tree list plug-ins. */
    private static final java.util.Map<kd.bos.form.IFormView, TreeModel> MODELS = new java.util.WeakHashMap<>();

    /** The tree list view of the page. */
    protected final ITreeListView treeListView = getTreeListView();

    private TreeModel treeModel() {
        synchronized (MODELS) {
            return MODELS.computeIfAbsent(getView(), v -> new TreeModel());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getControl("treeview");
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);
        // the tree panel's toolbar
        addClickListeners("btnnew", "btnedit", "btndel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((kd.bos.form.control.Control) evt.getSource()).getKey();
        if ("btnnew".equals(key) || "btnedit".equals(key) || "btndel".equals(key)) {
            treeToolbarClick(evt);
        }
    }

    /** A button of the tree panel's toolbar (btnnew, btnedit, btndel) is clicked. */
    public void treeToolbarClick(EventObject e) {
    }

    /** A clicked node is refreshed with its (loaded) child nodes. */
    public void refreshNode(kd.bos.form.control.events.RefreshNodeEvent e) {
    }

    public ITreeListView getTreeListView() {
        return new ITreeListView() {
            @Override
            public TreeView getTreeView() {
                return getControl("treeview");
            }

            @Override
            public ITreeModel getTreeModel() {
                return treeModel();
            }

            @Override
            public void refresh() {
                ((IListView) getView()).refresh();
            }
        };
    }

    public ITreeModel getTreeModel() {
        return treeModel();
    }

    /** The list filters this plug-in built for the last clicked node. */
    private List<QFilter> treeListFilters = new ArrayList<>();

    /** A node is clicked: it becomes the current node, the plug-in builds its list filter afresh, and the list reloads. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel().setCurrentNodeId(String.valueOf(e.getNodeId()));
        TreeNode node = treeModel().getRoot().getTreeNode(String.valueOf(e.getNodeId()), Integer.MAX_VALUE);
        refreshNode(new kd.bos.form.control.events.RefreshNodeEvent(this, e.getNodeId(), node == null ? null : node.getChildren()));
        BuildTreeListFilterEvent filterEvent = new BuildTreeListFilterEvent(this, e.getNodeId(), new ArrayList<>());
        buildTreeListFilter(filterEvent);
        treeListFilters = filterEvent.getFilters();
        ((IListView) getView()).refresh();
    }

    /** What the runner filters the list by: the filters built for the last clicked node (the tree filter filters the tree). */
    public List<QFilter> getTreeListFilters() {
        return treeListFilters;
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** The tree list view is being built (source: the view), before its tree loads: plug-ins may reshape it. */
    public void createTreeListView(kd.bos.list.events.CreateTreeListViewEvent e) {
    }

    private static class TreeModel implements ITreeModel {

        private final TreeNode root = new TreeNode("", "root", "root");
        private final List<QFilter> treeFilter = new ArrayList<>();
        private String currentNodeId = root.getId();

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public String getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(String nodeId) {
            currentNodeId = nodeId;
        }

        @Override
        public List<QFilter> getTreeFilter() {
            return treeFilter;
        }
    }
}
