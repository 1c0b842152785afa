/*
 * Scheduled task that turns newly selected organization nodes into dimension members. execute
 * parses the selection JSON, keeps only the nodes flagged new, and returns success at once when
 * there are none. toMembers builds one member per node with pre-generated ids, links each parent
 * either to another new member or to an existing member found by source id, and sorts by level.
 * The members go through the saveorg operation and then, only if it succeeds, the save operation;
 * the outcome and any error messages are fed back as custom data.
 */
package kd.tmc.fpm.business.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;

/**
 * 维度成员后台导入：把系统导入中新选的组织（treeDataSelectedReturnDataJson）保存为体系（systemId）维度（dimId、dimNumber）的成员，
 * 保持所选组织的上下级关系。结果：success，失败时 errorMessages。
 */
public class DimMemberImportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Missing or malformed parameters throw here, before any feedback is sent.
        TreeDataSelectedReturnData returnData = JSON.parseObject((String) params.get("treeDataSelectedReturnDataJson"),
                TreeDataSelectedReturnData.class);
        Long systemId = Long.valueOf(params.get("systemId").toString());
        Long dimId = Long.valueOf(params.get("dimId").toString());
        DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(params.get("dimNumber").toString());
        // Only right-side nodes flagged new are imported.
        List<TreeDataSelectedNode> newNodes = returnData.getRightNodeList().stream().filter(TreeDataSelectedNode::isNew)
                .collect(Collectors.toList());
        Map<String, Object> result = new HashMap<>(4);
        if (newNodes.isEmpty()) {
            result.put("success", true);
            this.feedbackCustomdata(result);
            return;
        }
        List<DynamicObject> members = toMembers(newNodes, systemId, dimId, dimEnum);
        DynamicObject[] memberArr = members.toArray(new DynamicObject[0]);
        // save runs only if saveorg succeeded, and its result replaces the first, so the errors
        // reported are from whichever operation failed.
        OperationResult opResult = OperationServiceHelper.executeOperate("saveorg", dimEnum.getMetadata(), memberArr, OperateOption.create());
        if (opResult.isSuccess()) {
            opResult = OperationServiceHelper.executeOperate("save", dimEnum.getMetadata(), memberArr, OperateOption.create());
        }
        result.put("success", opResult.isSuccess());
        if (!opResult.isSuccess()) {
            List<String> errorMessages = new ArrayList<>();
            for (IOperateInfo info : opResult.getAllErrorOrValidateInfo()) {
                errorMessages.add(info.getMessage());
            }
            result.put("errorMessages", errorMessages);
        }
        this.feedbackCustomdata(result);
    }

    /**
     * One member per new node, parents first; a node whose parent is also new points at that parent's new member.
     */
    private List<DynamicObject> toMembers(List<TreeDataSelectedNode> nodes, Long systemId, Long dimId, DimsionEnums dimEnum) {
        // The body system is loaded once and shared by all members.
        DynamicObject bodySystem = BusinessDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
        // Ids are generated in one batch, so parent links can point at members before they are
        // saved.
        long[] ids = DB.genLongIds("t_fpm_member", nodes.size());
        Map<Long, Long> realIdMap = new HashMap<>(nodes.size());
        List<DynamicObject> members = new ArrayList<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            TreeDataSelectedNode node = nodes.get(i);
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(dimEnum.getMetadata());
            member.set("id", ids[i]);
            // Maps the node's source id to its new member id, for the parent pass below.
            realIdMap.put(Long.valueOf(node.getId()), ids[i]);
            member.set("number", node.getNumber());
            member.set("name", node.getName());
            member.set("fullname", node.getName());
            member.set("status", "C");
            member.set("enable", "1");
            member.set("bodysystem", bodySystem);
            member.set("dimtype", dimEnum.getNumber());
            member.set("dimension", dimId);
            member.set("level", node.getLevel());
            member.set("isleaf", node.isLeaf());
            member.set("masterid", Long.valueOf(node.getId()));
            member.set("sourceid", Long.valueOf(node.getId()));
            // nanoTime gives increasing serial values in creation order within this run.
            member.set("serial", System.nanoTime());
            // Only the org dimension gets the source organization as caporg.
            if (DimsionEnums.ORG == dimEnum) {
                member.set("caporg", BusinessDataServiceHelper.loadSingle(Long.valueOf(node.getId()), "bos_org"));
            }
            // A node with a null or empty parent id gets no parent.
            if (node.getParentId() != null && !node.getParentId().isEmpty()) {
                member.set("sourceparentid", Long.valueOf(node.getParentId()));
            }
            members.add(member);
        }
        // This pass runs after every new node is in realIdMap, so a parent that comes later in the
        // list is still found.
        for (DynamicObject member : members) {
            Long sourceParentId = (Long) member.get("sourceparentid");
            if (sourceParentId == null) {
                continue;
            }
            // The parent reference carries only an id.
            DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(dimEnum.getMetadata());
            Long parentId = realIdMap.get(sourceParentId);
            // A parent that is not new is looked up among existing members of the same dimension
            // and system by source id; if none exists, the source id itself is used. The result is
            // cached, so siblings skip the query.
            if (parentId == null) {
                DynamicObject existing = BusinessDataServiceHelper.loadSingle(dimEnum.getMetadata(), "id",
                        new QFilter[]{new QFilter("sourceid", QCP.equals, sourceParentId),
                                new QFilter("dimension", QCP.equals, dimId),
                                new QFilter("bodysystem", QCP.equals, systemId)});
                parentId = existing == null ? sourceParentId : (Long) existing.getPkValue();
                realIdMap.put(sourceParentId, parentId);
            }
            parent.set("id", parentId);
            member.set("parent", parent);
        }
        // Sorting by level puts parents before children; List.sort is stable, so members of equal
        // level keep selection order.
        members.sort(Comparator.comparingInt(m -> m.getInt("level")));
        return members;
    }
}
