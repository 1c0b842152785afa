/*
 * Keeps the org tree of each enabled summary config of one system in line with the system's
 * enabled org members. The caller must set the operation result and the variables before calling
 * process. process loads the configs and the org members and lets syncOrgTree edit each config's
 * tree rows in memory. Only the configs whose rows changed are saved in one batch, and their count
 * goes into the result message.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 汇总参数同步：体系下可用的汇总参数（fpm_summaryconfig）的编报主体树（treeentryentity.sum_reportorg）与体系当前可用的编报主体成员保持一致。
 * 操作变量：systemId 体系；currentId 只同步该汇总参数（为空时同步体系下全部）。
 */
public class SummaryConfigSyncService {

    /**
     * Must be set before process runs, because process writes its success flag and message here.
     */
    private OperationResult operationResult;

    /**
     * Starts empty, and process needs "systemId" in it: Long.valueOf(null) throws
     * NumberFormatException, so the variables must be set first.
     */
    private Map<String, String> operationVariable = new HashMap<>();

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    /**
     * New org members are added under their parent's row, rows of members no longer enabled are removed.
     */
    public void process(DynamicObject[] dataEntities) {
        Long systemId = Long.valueOf(operationVariable.get("systemId"));
        QFilter configFilter = new QFilter("bodysys", "=", systemId).and("enable", "=", "1");
        String currentId = operationVariable.get("currentId");
        // An absent, empty or "0" currentId leaves the filter on the whole system, so every
        // enabled config of the system is synced.
        if (currentId != null && !currentId.isEmpty() && !"0".equals(currentId)) {
            configFilter.and("id", "=", Long.valueOf(currentId));
        }
        DynamicObject[] configs = BusinessDataServiceHelper.load("fpm_summaryconfig", "id,name,treeentryentity", configFilter.toArray());
        QFilter orgFilter = new QFilter("bodysystem", "=", systemId).and("dimtype", "=", DimsionEnums.ORG.getNumber())
                .and("enable", "=", "1");
        // A LinkedHashMap keeps the sortcode order of the query, and syncOrgTree adds missing rows
        // in that order. A new child row finds its parent row only if the parent's row already
        // exists or was added earlier in this order.
        Map<Long, DynamicObject> orgs = new LinkedHashMap<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("fpm_member", "id,number,name,parent", orgFilter.toArray(), "sortcode")) {
            orgs.put(org.getLong("id"), org);
        }
        List<DynamicObject> changed = new ArrayList<>(configs.length);
        for (DynamicObject config : configs) {
            if (syncOrgTree(config.getDynamicObjectCollection("treeentryentity"), orgs)) {
                changed.add(config);
            }
        }
        // Saves nothing when no tree changed, but the result is still a success with a count of 0.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        operationResult.setSuccess(true);
        operationResult.setMessage(String.format(ResManager.loadKDString("已同步%s个汇总参数的编报主体。", "SummaryConfigSyncService_0",
                "tmc-fpm-business", new Object[0]), changed.size()));
    }

    /**
     * Returns true if any row was removed or added. For example, with rows only for A (pk 10) and
     * enabled orgs A and B whose parent is A, B gets a new row with pid 10 and the method returns
     * true.
     */
    private boolean syncOrgTree(DynamicObjectCollection rows, Map<Long, DynamicObject> orgs) {
        // Drops the rows whose org is no longer among the enabled members. This happens before the
        // map is built, so a child can never be hung under a removed row.
        boolean changed = rows.removeIf(row -> !orgs.containsKey(row.getLong("sum_reportorg.id")));
        Map<Long, Object> rowIdByOrg = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            rowIdByOrg.put(row.getLong("sum_reportorg.id"), row.getPkValue());
        }
        for (DynamicObject org : orgs.values()) {
            if (rowIdByOrg.containsKey(org.getLong("id"))) {
                continue;
            }
            DynamicObject row = rows.addNew();
            // The id is set at once so the new row's pk can be the pid of its children later in
            // the same pass.
            row.set("id", DB.genLongIds("t_fpm_summaryconfigentry", 1)[0]);
            row.set("sum_reportorg", org);
            Object parentRowId = rowIdByOrg.get(org.getLong("parent.id"));
            // A root org, or an org whose parent has no row yet, is added without a pid.
            if (parentRowId != null) {
                row.set("pid", parentRowId);
            }
            // Registers the new row so children later in the sortcode order can find it as their
            // parent.
            rowIdByOrg.put(org.getLong("id"), row.getPkValue());
            changed = true;
        }
        return changed;
    }
}
