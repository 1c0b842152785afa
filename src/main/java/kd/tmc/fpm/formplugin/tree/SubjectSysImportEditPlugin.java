/*
 * Extends the dimension import plugin so that confirming a subject import checks fund-flow
 * directions across the hierarchy. On "confirmop", the newly picked tree nodes become unsaved
 * fpm_member objects with pre-generated ids and remapped parents. These are combined with the
 * stored subject members of the same model and dimension. Two searches then run over that combined
 * list, one up each member's ancestors and one down its descendants. Any pair with opposite flows
 * cancels the operation with a tip.
 */
package kd.tmc.fpm.formplugin.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;

/**
 * @Description 会计科目导入编辑：
 **/
public class SubjectSysImportEditPlugin extends DimSysImportPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if(operateKey.equals("confirmop")){
            // 弹窗式导入中，点击确定按钮时，校验上下级科目的流向是否相反
            TreeDataSelectedReturnData returnData = this.getSelectedReturnData();
            // New members come first in the list, so the toMap merge below keeps them over a
            // stored member with the same id.
            List<DynamicObject> subjectDyList = nodeToDynamicObjectList(returnData);
            String modelId = this.getView().getFormShowParameter().getCustomParam("bodysystem").toString();
            String dimIdStr = (String)this.getView().getFormShowParameter().getCustomParam("dimensionId");
            QFilter qFilter = new QFilter("bodysystem", "=", Long.valueOf(modelId))
                    .and("dimtype", "=", DimsionEnums.SUBJECT.getNumber())
                    .and("dimension", "=", Long.valueOf(dimIdStr));
            // Stored subject members of this model and dimension are added so the checks also
            // cover links between new and existing subjects.
            List<DynamicObject> dbSubjectDyColl = QueryServiceHelper.query("fpm_member", String.join(",", "id", "parent.id", "flow"), qFilter.toArray());
            subjectDyList.addAll(dbSubjectDyColl);
            Map<Long,Object> accountMemberMap = subjectDyList.stream().collect(Collectors.toMap(key->key.getLong("id"),
                Function.identity(),(a,b)->a));
            // Index of children by parent id; members whose parent id EmptyUtil treats as empty
            // are left out, since they are nobody's child.
            Map<Long,List<Object>> parent2AccountMemberMap = subjectDyList.stream()
                .filter(subject -> EmptyUtil.isNoEmpty(subject.getLong("parent.id"))).collect(Collectors.groupingBy(key->((DynamicObject) key).getLong("parent.id")));
            boolean isInvalidFlowType = subjectDyList.stream().anyMatch(dataEntity ->
                    isInvalidFlowTypeByParentSubject(dataEntity, accountMemberMap));
            // The descendant search runs only when no ancestor conflict was found, because ||
            // short-circuits.
            isInvalidFlowType = isInvalidFlowType || subjectDyList.stream().anyMatch(dataEntity ->
                    isInvalidFlowTypeBySubSubject(dataEntity, parent2AccountMemberMap));
            if(isInvalidFlowType){
                this.getView().showTipNotification(ResManager.loadKDString("上下级科目的流向不能相反，请修改", "SubjectSysImportEditPlugin_1", "tmc-fpm-formplugin", new Object[0]));
                // Cancelling stops the confirm operation while the flows conflict.
                args.setCancel(true);
                return;
            }
        }

    }
    // 将选中的节点转换为动态对象
    private List<DynamicObject> nodeToDynamicObjectList(TreeDataSelectedReturnData returnData) {
        // Returns an empty list when no selected node is new, so the flow check then sees only
        // stored members.
        List<DynamicObject> newMemberList = new ArrayList<>(0);
        List<TreeDataSelectedNode> tRightNodeList = returnData.getRightNodeList()
                .stream().filter(TreeDataSelectedNode::isNew).collect(Collectors.toList());
        if (tRightNodeList.size() < 1) {
            return newMemberList;
        }
        // The form parameters "number", "dimensionId" and "bodysystem" must be set by the opener;
        // the dimension number picks the metadata entity for the new members.
        String dimNumber = this.getView().getFormShowParameter().getCustomParam("number").toString();
        String dimIdStr = (String)this.getView().getFormShowParameter().getCustomParam("dimensionId");
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimNumber);
        String metadata = dimEnums.getMetadata();
        String modelId = this.getView().getFormShowParameter().getCustomParam("bodysystem").toString();
        DynamicObject bodySysManager = BusinessDataServiceHelper.newDynamicObject("fpm_bodysysmanage");
        bodySysManager.set("id", Long.valueOf(modelId));
        // Selected node ids are fund-flow item ids, and each item's direction becomes the new
        // member's flow; nodes with no matching item get no flow.
        DynamicObjectCollection queryResult =  QueryServiceHelper.query("cas_fundflowitem", "id,direction", new QFilter[]{
            new QFilter("id", "in", tRightNodeList.stream().map(item->Long.valueOf(item.getId())).collect(Collectors.toList()))
        });
        Map<String, DynamicObject> tFundFlowMap = queryResult.stream().collect(Collectors.toMap(item->item.getString("id"), Function.identity(), (key1, key2)->key2));
        // 生成动态对象的id
        long[] newIDArr = DB.genLongIds(EntityMetadataCache.getDataEntityType(metadata).getAlias(), tRightNodeList.size());
        // The queue holds exactly as many ids as there are nodes, so poll below always returns a
        // value, in generation order.
        Deque<Long> newIdQueue = Arrays.stream(newIDArr).boxed().collect(Collectors.toCollection(LinkedList::new));
        Map<Long, Long> realIdMap = new HashMap<>(newIdQueue.size());
        for (TreeDataSelectedNode tRightNode : tRightNodeList) {
            // 从现有之中新建
            DynamicObject treeMem = BusinessDataServiceHelper.newDynamicObject(metadata);
            Long realId = newIdQueue.poll();
            treeMem.set("id", realId);
            // 父节点的id暂时设置为原id，因为后续单据中的父节点还是原有的id
            realIdMap.put(Long.valueOf(tRightNode.getId()), realId);
            // 编码
            treeMem.set("number", tRightNode.getNumber());
            // 名称
            treeMem.set("name", tRightNode.getName());
            // 全称
            treeMem.set("fullname", tRightNode.getName());
            // 启用
            treeMem.set("enable", BaseEnableEnum.ENABLE.getValue());
            // masterid表示的原id
            treeMem.set("masterid", Long.valueOf(tRightNode.getId()));
            // 体系
            treeMem.set("bodysystem", bodySysManager);
            // 维度类型
            treeMem.set("dimtype", dimEnums.getNumber());
            // 排序号
            treeMem.set("serial", System.nanoTime());
            // 层级
            treeMem.set("level", tRightNode.getLevel());
            //是否叶子
            treeMem.set("isleaf", tRightNode.isLeaf());
            // For now the parent points at the source parent id. The second pass replaces it with
            // the id of the new or already stored member for that source id, if there is one.
            if(tRightNode.getParentId() != null && tRightNode.getParentId().length()>0){
                DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(metadata);
                parent.set("id", Long.valueOf(tRightNode.getParentId()));
                treeMem.set("parent", parent);
                treeMem.set("sourceparentid", Long.valueOf(tRightNode.getParentId()));
            }
            //源id
            treeMem.set("sourceid", Long.valueOf(tRightNode.getId()));
            //维度
            treeMem.set("dimension", Long.valueOf(dimIdStr));
            //体系汇总
            treeMem.set("bodysysmanage",bodySysManager);
            DynamicObject fundflowitem = tFundFlowMap.get(tRightNode.getId());
            if (fundflowitem != null) {
                treeMem.set("flow", fundflowitem.getString("direction"));
            }
            // Leaves take manual input; non-leaves are summary items.
            if (tRightNode.isLeaf()) {
                treeMem.set("ways", WaysEnum.MANUAL_INPUT.getValue());
            }else {
                treeMem.set("ways", WaysEnum.SUMMARY_ITEM.getValue());
            }
            newMemberList.add(treeMem);
        }
        List<DynamicObject> updateMemberList = new ArrayList<>(newMemberList.size());
        // Finds stored members whose sourceid equals some new member's source parent id and maps
        // that source id to the stored id, keeping the first on duplicates.
        Map<Long, Long> storedIdMap = QueryServiceHelper.query("fpm_member", "id,sourceid", new QFilter[]{
            new QFilter("bodysystem", "=", Long.valueOf(modelId))
                .and("dimtype", "=", dimEnums.getNumber())
                .and("dimension", "=", Long.valueOf(dimIdStr))
                .and("sourceid", "in", newMemberList.stream().map(m -> m.getLong("parent.id")).collect(Collectors.toList()))
        }).stream().collect(Collectors.toMap(item -> item.getLong("sourceid"), item -> item.getLong("id"), (a, b) -> a));
        // Example: nodes 100 (level 1) and 101 (parent 100, level 2) get ids 9001 and 9002, and
        // member 9002's parent 100 is found in realIdMap and becomes 9001. If 100 was not selected
        // but is already stored as member 7 with sourceid 100, storedIdMap gives 7. With no match,
        // the parent keeps the source id.
        for (DynamicObject newMember : newMemberList) {
            Long realId = realIdMap.get(newMember.getLong("parent.id"));
            if(realId == null){
                realId = storedIdMap.get(newMember.getLong("parent.id"));
            }
            if(realId != null){
                DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(metadata);
                parent.set("id", realId);
                newMember.set("parent", parent);
            }
            // 需要校正一下数据
            updateMemberList.add(newMember);
        }
        // Sorting by level in ascending order puts parents before their children in the returned
        // list.
        updateMemberList = updateMemberList.stream().sorted(Comparator.comparingInt(v->v.getInt("level"))).collect(Collectors.toList());
        return updateMemberList;
    }

    /**
     * 校验父科目的流向和子科目的流向是否相反
     *
     * flow： 表示子科目的流向
     */
    private boolean isInvalidFlowTypeByParentSubject(DynamicObject subjectMember, Map<Long, Object> accountMemberMap){
        // Walks up the ancestor chain and compares this member's flow with each ancestor's flow
        // through FlowType.isOppositeFlowType, returning true on the first opposite pair. Map
        // values may be DynamicObject or AccountMember; the caller here adds only DynamicObjects.
        String flow = subjectMember.getString("flow");
        // Visited ancestors; meeting one again ends the walk, so a parent cycle cannot loop
        // forever.
        Set<Long> checkedSubjectIdSet = new HashSet<>(8);
        for (Long currParentId = subjectMember.getLong("parent.id"); EmptyUtil.isNoEmpty(currParentId);) {
            if(checkedSubjectIdSet.contains(currParentId)){
                break;
            }
            // Stays null when the current id is not in the map, which ends the loop, so the chain
            // stops at the first ancestor that was not loaded.
            Long nextParentId = null;
            // accountMemberMap既可以放动态对象，也可以放AccountMember，因此需要进行一下类型的判断
            if(accountMemberMap.containsKey(currParentId)){
                String parentFlow;
                Object parentSubjectObj = accountMemberMap.get(currParentId);
                if(parentSubjectObj instanceof DynamicObject){
                    parentFlow = ((DynamicObject) parentSubjectObj).getString("flow");
                    nextParentId = ((DynamicObject) parentSubjectObj).getLong("parent.id");
                } else {
                    parentFlow = ((AccountMember) parentSubjectObj).getFlowType().getNumber();
                    nextParentId = ((AccountMember) parentSubjectObj).getParentId();
                }
                if(FlowType.isOppositeFlowType(flow, parentFlow)){
                    return true;
                }
                checkedSubjectIdSet.add(currParentId);
            }
            // 再往上父级遍历，直到没有父级为止
            currParentId = nextParentId;

        }
        return false;

    }

    /**
     * 校验子科目的流向和当前科目的流向是否相反
     */
    private boolean isInvalidFlowTypeBySubSubject(DynamicObject subjectMember, Map<Long, List<Object>> parent2AccountMemberMap){
        // Depth-first search over every reachable descendant through parent2AccountMemberMap,
        // comparing each descendant's flow with this member's own flow rather than with its direct
        // parent's.
        String flow = subjectMember.getString("flow");
        Long subjectId = subjectMember.getLong("id");
        Set<Long> checkedSubjectIdSet = new HashSet<>(8);
        // 将一些需要查询的id放入到stack中
        Deque<Long> stack = new ArrayDeque<>(10);
        stack.push(subjectId);
        while(!stack.isEmpty()){
            Long currSubjectId = stack.pop();
            // Reaching an id already visited ends the loop, which then returns false.
            if(checkedSubjectIdSet.contains(currSubjectId)){
                break;
            }
            checkedSubjectIdSet.add(currSubjectId);
            // Ids with no entry in the index have no children; move on to the next stacked id.
            if(!parent2AccountMemberMap.containsKey(currSubjectId)){
                continue;

            }
            List<Object> subSubjectList = parent2AccountMemberMap.get(currSubjectId);
            for (Object subSubject : subSubjectList) {
                String subSubjectFlow;
                Long subSubjectId;
                if(subSubject instanceof DynamicObject){
                    subSubjectId = ((DynamicObject) subSubject).getLong("id");
                    subSubjectFlow = ((DynamicObject) subSubject).getString("flow");
                } else {
                    subSubjectId = ((AccountMember) subSubject).getId();
                    subSubjectFlow = ((AccountMember) subSubject).getFlowType().getNumber();
                }
                if(FlowType.isOppositeFlowType(flow, subSubjectFlow)){
                    return true;
                }
                // Children are pushed after being checked, so their own children are compared
                // against the same starting flow.
                stack.push(subSubjectId);
            }
        }
        return false;
    }

}
