/*
 * Tree list plugin for picking dimension members limited to one body system. On new data it takes
 * the body system from a "bodysystem" list filter via a matching fpm_member, otherwise from the
 * earliest created fpm_bodysysmanage row, otherwise from the "bodysystem" custom parameter, then
 * stores it in the model and page cache and fails if none was found. Changing the body system
 * refreshes the tree and clicks its first node, while clearing it restores the cached id. A
 * dimension-type "not in" filter is stripped from the list filters around binding and at tree
 * creation, and the search box swaps in a name-or-number like filter on the bill list.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * @description 维度数据带出插件
 */
public class DimensionF7Plugin extends AbstractTreeListPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final String SEARCH_MEMBER = "searchmember";
    private static final String TREE_VIEW = "treeview";

    @Override
    public void initialize() {
        super.initialize();

        TreeView viewTree = this.getControl(TREE_VIEW);
        viewTree.addTreeNodeClickListener(this);
        getPageCache().put("extSelect", "true");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search searchMember = this.getControl(SEARCH_MEMBER);
        searchMember.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object bodySystemId = null;
        ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        QFilter bodySystemFilter = FpmHelper.containQFilterByKey(qFilters, "bodysystem");
        if (bodySystemFilter != null) {
            // Only the first matching member's bodysystem is used, and the field is locked once
            // one is found.
            DynamicObject query = QueryServiceHelper.queryOne("fpm_member", "bodysystem", new QFilter[]{bodySystemFilter});
            if (query != null) {
                bodySystemId = query.get("bodysystem");
                getView().setEnable(false, "bodysystem");
            }
        } else {
            // Without a bodysystem filter, the earliest created body system (createtime ascending,
            // limit 1) becomes the default.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_bodysysmanage", new QFilter[0], "createtime asc", 1);
            if (!CollectionUtils.isEmpty(ids)) {
                bodySystemId = ids.get(0);
            }
        }
        // The custom parameter is the last fallback and is parsed to Long; a non-numeric value
        // throws NumberFormatException.
        if (EmptyUtil.isEmpty(bodySystemId)) {
            bodySystemId = formShowParameter.getCustomParam("bodysystem");
            if (!EmptyUtil.isEmpty(bodySystemId)) {
                bodySystemId = Long.parseLong(bodySystemId.toString());
            }
        }

        // Stops opening with a message when no body system could be found by any of the three
        // routes.
        FpmAssertUtil.isNotNull(bodySystemId, ResManager.loadKDString("请先创建体系。", "DimensionF7Plugin_0", "tmc-fpm-formplugin", new Object[0]));
        getModel().setValue("bodysystem", bodySystemId);
        getModel().setValue("iscontainnow", true);
        // Cached as a string so that the propertyChanged handler can restore it when the field is
        // cleared.
        getPageCache().put("bodysystem", String.valueOf(bodySystemId));
    }



    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The same removal runs before binding, after binding and when the tree list view is
        // created.
        removeDimTypeFilter();
    }

    private void removeDimTypeFilter() {
        // 移除维度类型的 not in 过滤条件
        ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        QFilter notInDimTypeFilter = FpmHelper.getQFilterByKeyAndCp(qFilters, "dimtype", "not in");
        qFilters.remove(notInDimTypeFilter);

        // The "notdimtype" page cache entry is dropped together with the filter.
        getPageCache().remove("notdimtype");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        removeDimTypeFilter();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue) {
            return;
        }
        switch (fieldKey) {
            case "bodysystem":
                // Clearing the field puts the cached id back, so the body system is never left
                // empty; the cached string is parsed with Long.parseLong.
                if (Objects.isNull(newValue)) {
                    String systemId = getPageCache().get("bodysystem");
                    getModel().setValue("bodysystem", Long.parseLong(systemId));
                    break;
                }

                // Only a DynamicObject value updates the cached id; the tree is refreshed in
                // either case.
                if (newValue instanceof DynamicObject) {
                    long id = ((DynamicObject) newValue).getLong("id");
                    getPageCache().put("bodysystem", String.valueOf(id));
                }
                forceRefreshTree();
                break;
            default:
                break;
        }
    }


    @Override
    public void search(SearchEnterEvent evt) {
        searchMember(evt.getText());
    }

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        removeDimTypeFilter();
    }

    private void forceRefreshTree() {
        ITreeListView treeListView = this.getTreeListView();
        if (treeListView == null) {
            return;
        }

        // 清空根节点的子节点后重新查询，刷新整棵树，并点击第一个子节点
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        tRefreshTreeNode.setChildren((List)null);
        this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());

        List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
        // When the root has no children after the query, the root itself is clicked.
        if (rootChildren != null && rootChildren.size() > 0) {
            tRefreshTreeNode = rootChildren.get(0);
        }
        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());

    }

    /**
     * 按名称或编码模糊过滤列表
     * @param text 搜索文本
     */
    private void searchMember(String text) {
        BillList billList = this.getControl("billlistap");
        // Example: text "01" gives name like "%01%" or number like "%01%".
        QFilter qFilter = new QFilter("name", "like", "%" + text + "%");
        qFilter.or(new QFilter("number", "like", "%" + text + "%"));

        List<QFilter> searchFilters = billList.getQueryFilterParameter().getQFilters();
        // The previous search filter, found by its name and like condition, is removed first so
        // repeated searches replace rather than stack.
        searchFilters.remove(FpmHelper.getQFilterByKeyAndCp(searchFilters, "name", "like"));
        searchFilters.add(qFilter);
        billList.refresh();
    }
}
