/*
 * Scheduled task that records an inspection run. It deserializes the inspection header and loads
 * the configuration it names. When that configuration is found, it saves a new inspection log
 * built from the header's type, dates and scopes plus the current user and time. Success, or the
 * missing-config message, is fed back as custom data.
 */
package kd.tmc.fpm.business.task;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 执行巡检调度任务：按巡检配置及执行范围记录一条巡检日志，结果（success、errorMessage）反馈给调度发起页面
 */
public class ExecInspectionTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        InspectHeader header = FpmSerializeUtil.deserialize((String) params.get("inspectHeader"), InspectHeader.class);
        DynamicObject config = TmcDataServiceHelper.loadSingle(header.getInspectionConfigId(), "fpm_inspection_config");
        // An unknown config id reports failure without creating a log.
        if (config == null) {
            result.put("success", false);
            result.put("errorMessage", "巡检配置不存在：" + header.getInspectionConfigId());
            feedbackCustomdata(result);
            return;
        }
        DynamicObject log = TmcDataServiceHelper.newDynamicObject("fpm_inspection_log");
        log.set("bodysys", config.get("bodysys"));
        log.set("inspection_config", config.getPkValue());
        // A missing exec type is stored as null.
        log.set("exectype", header.getExecType() == null ? null : header.getExecType().getNumber());
        log.set("startdate", header.getStartDate());
        log.set("enddate", header.getEndDate());
        log.set("periodscope", header.getPeriodScope());
        log.set("orgscope", header.getOrgScope());
        // Executor and exec time come from the running request and the server clock, not from the
        // header.
        log.set("executor", requestContext.getCurrUserId());
        log.set("exectime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        result.put("success", true);
        feedbackCustomdata(result);
    }
}
