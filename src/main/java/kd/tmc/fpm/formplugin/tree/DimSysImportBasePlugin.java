package kd.tmc.fpm.formplugin.tree;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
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
 * @Description 表单插件：维度单据基类 编辑、新增使用
 **/
@Deprecated
public class DimSysImportBasePlugin extends AbstractFormPlugin implements ClickListener, TreeNodeQueryListener, TreeNodeClickListener {

    private static final String LEFT_TREE = "lefttree";
    private static final String CACHE_SELECTED = "selectednodes";

    /**
     * Left empty, so expanding a tree node loads no children unless a subclass overrides this.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView leftTree = this.getControl(LEFT_TREE);
        leftTree.addTreeNodeClickListener(this);
    }

    /**
     * A click on a source node picks it for the right side.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        List<String> ids = getPickedIds();
        String id = String.valueOf(evt.getNodeId());
        if (!ids.contains(id)) {
            ids.add(id);
        }
        this.getPageCache().put(CACHE_SELECTED, JSON.toJSONString(ids));
    }

    /**
     * A confirmed selection goes back to the opener.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("confirmop".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(getSelectedReturnData());
            this.getView().close();
        }
    }

    /**
     * The right side: the data already chosen, then the source nodes picked that are not chosen yet (new).
     */
    protected TreeDataSelectedReturnData getSelectedReturnData() {
        String paramJson = this.getView().getFormShowParameter().getCustomParam(TreeDataSelectedPluginParam.class.getName());
        TreeDataSelectedPluginParam param = JSON.parseObject(paramJson, TreeDataSelectedPluginParam.class);
        TreeDataSelectedReturnData returnData = new TreeDataSelectedReturnData();
        TreeDataSelectedPluginParam.TreeProp rightProp = param.getRightTreeProp();
        if (param.getRightTreeEntityName() != null && !param.getRightPkList().isEmpty()) {
            QFilter rightFilter = new QFilter(rightProp.getIdPropName(), "in", param.getRightPkList());
            for (DynamicObject row : QueryServiceHelper.query(param.getRightTreeEntityName(), selectFields(rightProp), rightFilter.toArray())) {
                returnData.getRightNodeList().add(toNode(row, rightProp, false));
            }
        }
        List<String> picked = getPickedIds();
        TreeDataSelectedPluginParam.TreeProp leftProp = param.getLeftTreeProp();
        if (param.getLeftTreeEntityName() != null && !picked.isEmpty()) {
            QFilter leftFilter = new QFilter(leftProp.getIdPropName(), "in", picked);
            if (param.getLeftTreeQFilterStr() != null && !param.getLeftTreeQFilterStr().isEmpty()) {
                leftFilter.and(QFilter.fromSerializedString(param.getLeftTreeQFilterStr()));
            }
            List<String> chosenSources = new ArrayList<>();
            for (Object sourceId : param.getRightSourcePkList()) {
                chosenSources.add(String.valueOf(sourceId));
            }
            for (DynamicObject row : QueryServiceHelper.query(param.getLeftTreeEntityName(), selectFields(leftProp), leftFilter.toArray())) {
                TreeDataSelectedNode node = toNode(row, leftProp, true);
                if (!chosenSources.contains(node.getId())) {
                    returnData.getRightNodeList().add(node);
                }
            }
        }
        return returnData;
    }

    private List<String> getPickedIds() {
        String json = this.getPageCache().get(CACHE_SELECTED);
        return json == null ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(json, String.class));
    }

    private static String selectFields(TreeDataSelectedPluginParam.TreeProp prop) {
        List<String> fields = new ArrayList<>();
        for (String name : new String[]{prop.getIdPropName(), prop.getNumberPropName(), prop.getNamePropName(),
                prop.getParentIdPropName(), prop.getIsLeafPropName(), prop.getLevelPropName()}) {
            if (name != null && !name.isEmpty() && !fields.contains(name)) {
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
        if (!isBlank(prop.getParentIdPropName()) && row.getLong(prop.getParentIdPropName()) != 0L) {
            node.setParentId(row.getString(prop.getParentIdPropName()));
        }
        if (!isBlank(prop.getLevelPropName())) {
            node.setLevel(row.getInt(prop.getLevelPropName()));
        }
        node.setLeaf(isBlank(prop.getIsLeafPropName()) || row.getBoolean(prop.getIsLeafPropName()));
        node.setNew(isNew);
        return node;
    }

    private static boolean isBlank(String text) {
        return text == null || text.isEmpty();
    }
}
