/*
 * Runs a two-tree picker: the left tree shows rows of a source entity under a serialized filter,
 * loading the top level first and children on expand, and the right tree shows the rows already
 * chosen plus what the user clicks over. Every handler re-parses the same parameter from the
 * form's custom parameters and works from two page-cache id lists, one for ids newly picked on the
 * left and one for original ids taken off the right. Clicks only edit those lists and the right
 * tree. On a successful confirm, getSelectedReturnData re-queries both entities from the lists,
 * the result goes back to the opening page, and then the form closes.
 */
package kd.tmc.fpm.formplugin.tree;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;

/**
 * @Description 表单插件：树形数据选择（成员系统导入、成员选择）：左树为源数据，右树为已选数据，确定时把右树交回父页面
 **/
public class DimSysImportPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener {

    private static final String LEFT_TREE = "lefttree";
    private static final String RIGHT_TREE = "righttree";
    /** 新选的源数据id */
    private static final String CACHE_SELECTED = "selectednodes";
    /** 从右树移除的原有数据id */
    private static final String CACHE_REMOVED = "removednodes";

    /**
     * Only the left tree gets a query listener because it loads children lazily; the right tree
     * receives all its nodes at once in afterBindData and only needs clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView leftTree = this.getControl(LEFT_TREE);
        leftTree.addTreeNodeClickListener(this);
        leftTree.addTreeNodeQueryListener(this);
        TreeView rightTree = this.getControl(RIGHT_TREE);
        rightTree.addTreeNodeClickListener(this);
    }

    /**
     * 左树：过滤条件下的根节点（上级不在其中的节点）；右树：已选数据
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With no extra filter this loads every source row that passes the configured filter, not
        // just the roots.
        List<TreeDataSelectedNode> leftNodes = queryLeftNodes(null);
        Set<String> leftIds = idSet(leftNodes);
        List<TreeDataSelectedNode> roots = new ArrayList<>();
        for (TreeDataSelectedNode node : leftNodes) {
            // A node is a root when it has no parent or its parent was filtered out; e.g. rows A,
            // B (parent A) and C (parent X, not loaded) give roots A and C, and B appears only
            // when A is expanded.
            if (node.getParentId() == null || !leftIds.contains(node.getParentId())) {
                roots.add(node);
            }
        }
        TreeView leftTree = this.getControl(LEFT_TREE);
        // An empty, non-null set makes toTreeNodes give every root an empty parent id, so all sit
        // at top level.
        leftTree.addNodes(toTreeNodes(roots, new HashSet<>()));
        List<TreeDataSelectedNode> rightNodes = getSelectedReturnData().getRightNodeList();
        TreeView rightTree = this.getControl(RIGHT_TREE);
        // Passing the right nodes' own ids nests a right node under its parent only when that
        // parent is also on the right.
        rightTree.addNodes(toTreeNodes(rightNodes, idSet(rightNodes)));
    }

    /**
     * 展开左树节点：加载其下级
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Without a configured parent field no children can be found, so expanding loads nothing.
        String parentProp = getPluginParam().getLeftTreeProp().getParentIdPropName();
        if (isBlank(parentProp)) {
            return;
        }
        // The node id text must parse as a long, or Long.valueOf throws NumberFormatException; the
        // configured left filter still applies to the children.
        List<TreeDataSelectedNode> children = queryLeftNodes(new QFilter(parentProp, "=", Long.valueOf(String.valueOf(evt.getNodeId()))));
        TreeView leftTree = this.getControl(LEFT_TREE);
        // A null parent set hangs each child under its own parent, which is the node just
        // expanded.
        leftTree.addNodes(toTreeNodes(children, null));
    }

    /**
     * 点击左树节点选入右树，点击右树节点移回
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String id = String.valueOf(evt.getNodeId());
        TreeDataSelectedPluginParam param = getPluginParam();
        // This is a copy read from the page cache, so each change below counts only once it is
        // written back with put.
        List<String> picked = getCachedIds(CACHE_SELECTED);
        TreeView rightTree = this.getControl(RIGHT_TREE);
        // The source control's key tells which tree was clicked: this branch picks, and the two
        // below take nodes back from the right.
        if (LEFT_TREE.equals(((Control) evt.getSource()).getKey())) {
            // 已选或已是成员的源数据不再选入
            if (picked.contains(id) || toStrings(param.getRightSourcePkList()).contains(id)) {
                return;
            }
            // The cache is written before getSelectedReturnData runs below, so that call already
            // counts this pick.
            picked.add(id);
            this.getPageCache().put(CACHE_SELECTED, JSON.toJSONString(picked));
            Set<String> rightIds = getSelectedReturnData().getRightTreeIdSet();
            // The clicked row is re-read by id from the source entity; it hangs under its parent
            // only when getRightTreeIdSet contains that parent, and otherwise shows as a root.
            rightTree.addNodes(toTreeNodes(queryLeftNodes(new QFilter(param.getLeftTreeProp().getIdPropName(), "=", Long.valueOf(id))), rightIds));
        } else if (picked.remove(id)) {
            // remove is the remove(Object) overload because id is a String, so it removes by value
            // and is true only for a node that was picked from the left earlier.
            this.getPageCache().put(CACHE_SELECTED, JSON.toJSONString(picked));
            rightTree.deleteNode(String.valueOf(evt.getParentNodeId()), id);
        } else if (param.isOriginalDataRemoveFlag() && toStrings(param.getRightPkList()).contains(id)) {
            // 原有数据允许移除时才移除
            List<String> removed = getCachedIds(CACHE_REMOVED);
            // An original node is taken off only when the parameter allows it and its id is in
            // getRightPkList; any other right click changes nothing. Its id is cached as removed
            // so getSelectedReturnData leaves it out.
            removed.add(id);
            this.getPageCache().put(CACHE_REMOVED, JSON.toJSONString(removed));
            rightTree.deleteNode(String.valueOf(evt.getParentNodeId()), id);
        }
    }

    /**
     * A confirmed selection goes back to the opener.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Other operations, and a failed confirm, leave the form open with nothing returned.
        if ("confirmop".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // The data is rebuilt from the cached id lists at this moment and returned before
            // close, so the opener receives it.
            this.getView().returnDataToParent(getSelectedReturnData());
            this.getView().close();
        }
    }

    /**
     * The right side: the data already chosen (less what was taken back), then the source nodes picked that are not chosen yet (new).
     */
    protected TreeDataSelectedReturnData getSelectedReturnData() {
        TreeDataSelectedPluginParam param = getPluginParam();
        TreeDataSelectedReturnData returnData = new TreeDataSelectedReturnData();
        TreeDataSelectedPluginParam.TreeProp rightProp = param.getRightTreeProp();
        List<String> removed = getCachedIds(CACHE_REMOVED);
        // The in query runs only when a right entity is named and there are ids, so an empty id
        // list yields no original nodes rather than an empty in filter.
        if (param.getRightTreeEntityName() != null && !param.getRightPkList().isEmpty()) {
            QFilter rightFilter = new QFilter(rightProp.getIdPropName(), "in", param.getRightPkList());
            for (DynamicObject row : QueryServiceHelper.query(param.getRightTreeEntityName(), selectFields(rightProp), rightFilter.toArray())) {
                TreeDataSelectedNode node = toNode(row, rightProp, false);
                // Removed ids are compared as text with node ids, which toNode reads with
                // getString.
                if (!removed.contains(node.getId())) {
                    returnData.getRightNodeList().add(node);
                }
            }
        }
        // Picked ids become Long again for the in filter; because queryLeftNodes also applies the
        // configured left filter, a picked row that no longer matches it drops out.
        List<String> picked = getCachedIds(CACHE_SELECTED);
        if (!picked.isEmpty()) {
            List<Long> pickedIds = new ArrayList<>();
            for (String id : picked) {
                pickedIds.add(Long.valueOf(id));
            }
            returnData.getRightNodeList().addAll(queryLeftNodes(new QFilter(param.getLeftTreeProp().getIdPropName(), "in", pickedIds)));
        }
        return returnData;
    }

    private TreeDataSelectedPluginParam getPluginParam() {
        // The parameter sits under the full class name of TreeDataSelectedPluginParam and is
        // parsed anew on every call, so handlers never share one instance.
        String paramJson = this.getView().getFormShowParameter().getCustomParam(TreeDataSelectedPluginParam.class.getName());
        return JSON.parseObject(paramJson, TreeDataSelectedPluginParam.class);
    }

    /**
     * 左树实体在其过滤条件（及附加条件）下的数据，均为新选节点
     */
    private List<TreeDataSelectedNode> queryLeftNodes(QFilter extra) {
        TreeDataSelectedPluginParam param = getPluginParam();
        List<TreeDataSelectedNode> nodes = new ArrayList<>();
        // With no source entity named, no source rows appear in either tree and picks add nothing
        // to the result.
        if (param.getLeftTreeEntityName() == null) {
            return nodes;
        }
        List<QFilter> filters = new ArrayList<>();
        // Zero, one or two filters may result; with none the query is not narrowed by any filter.
        if (!isBlank(param.getLeftTreeQFilterStr())) {
            filters.add(QFilter.fromSerializedString(param.getLeftTreeQFilterStr()));
        }
        if (extra != null) {
            filters.add(extra);
        }
        TreeDataSelectedPluginParam.TreeProp leftProp = param.getLeftTreeProp();
        for (DynamicObject row : QueryServiceHelper.query(param.getLeftTreeEntityName(), selectFields(leftProp), filters.toArray(new QFilter[0]))) {
            // Every left row is marked new, which is how the returned data tells picked rows from
            // original ones.
            nodes.add(toNode(row, leftProp, true));
        }
        return nodes;
    }

    /**
     * 树节点：上级在 parentIds 中时挂在上级下，否则为根节点；parentIds 为空时按节点自身的上级
     */
    private static List<TreeNode> toTreeNodes(List<TreeDataSelectedNode> nodes, Set<String> parentIds) {
        List<TreeNode> treeNodes = new ArrayList<>(nodes.size());
        for (TreeDataSelectedNode node : nodes) {
            // Example: node B with parent A keeps parent id A when parentIds is null or holds A.
            // With an empty set, a set without A, or no parent on B, it gets an empty parent id
            // and becomes a root.
            String parentId = node.getParentId() != null && (parentIds == null || parentIds.contains(node.getParentId())) ? node.getParentId() : "";
            TreeNode treeNode = new TreeNode(parentId, node.getId(), node.getName());
            treeNode.setLeaf(node.isLeaf());
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    private static Set<String> idSet(List<TreeDataSelectedNode> nodes) {
        Set<String> ids = new HashSet<>();
        for (TreeDataSelectedNode node : nodes) {
            ids.add(node.getId());
        }
        return ids;
    }

    private List<String> getCachedIds(String cacheKey) {
        String json = this.getPageCache().get(cacheKey);
        // A missing key gives an empty list; otherwise a mutable copy is returned, so callers must
        // put it back to keep changes.
        return json == null ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(json, String.class));
    }

    private static List<String> toStrings(List<Object> values) {
        List<String> texts = new ArrayList<>();
        for (Object value : values) {
            // Ids are compared as text, so a Long 1001 in a pk list matches the node id "1001".
            texts.add(String.valueOf(value));
        }
        return texts;
    }

    private static String selectFields(TreeDataSelectedPluginParam.TreeProp prop) {
        List<String> fields = new ArrayList<>();
        for (String name : new String[]{prop.getIdPropName(), prop.getNumberPropName(), prop.getNamePropName(),
                prop.getParentIdPropName(), prop.getIsLeafPropName(), prop.getLevelPropName()}) {
            // Blank names are skipped and repeats kept once; e.g. id, number, name and parent
            // fields with no leaf or level field give "id,number,name,parent".
            if (!isBlank(name) && !fields.contains(name)) {
                fields.add(name);
            }
        }
        return String.join(",", fields);
    }

    private static TreeDataSelectedNode toNode(DynamicObject row, TreeDataSelectedPluginParam.TreeProp prop, boolean isNew) {
        TreeDataSelectedNode node = new TreeDataSelectedNode();
        node.setId(row.getString(prop.getIdPropName()));
        node.setNumber(row.getString(prop.getNumberPropName()));
        node.setName(row.getString(prop.getNamePropName()));
        // A parent value of 0 counts as no parent, so that node is a root in afterBindData and
        // toTreeNodes.
        if (!isBlank(prop.getParentIdPropName()) && row.getLong(prop.getParentIdPropName()) != 0L) {
            node.setParentId(row.getString(prop.getParentIdPropName()));
        }
        if (!isBlank(prop.getLevelPropName())) {
            node.setLevel(row.getInt(prop.getLevelPropName()));
        }
        // When no leaf field is configured every node is a leaf; otherwise the row's field
        // decides.
        node.setLeaf(isBlank(prop.getIsLeafPropName()) || row.getBoolean(prop.getIsLeafPropName()));
        node.setNew(isNew);
        return node;
    }

    private static boolean isBlank(String text) {
        // Only null and the empty string count as blank; a string of spaces does not.
        return text == null || text.isEmpty();
    }
}
