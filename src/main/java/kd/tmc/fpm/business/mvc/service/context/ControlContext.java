/*
 * Carries state through one plan control run. This covers the execute operation, the
 * post-processors applied to generated parameters in the order added, and a system map.
 * queryBalance fills the map by system id, so a system already present is not loaded again.
 */
package kd.tmc.fpm.business.mvc.service.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import lombok.Getter;
import lombok.Setter;

/**
 * 计划控制的上下文：执行操作、参数的后置处理，及处理中回填的体系（体系id -> 体系及其维度）。
 */
@Getter
@Setter
public class ControlContext {

    private PlanExecuteOpType planExecuteOpType;
    private List<IControlExecuteParamPostProcessor> postProcessorList = new ArrayList<>(8);
    private Map<Long, FundPlanSystem> systemMap = new HashMap<>(4);

    public void addControlExecuteParamPostProcessor(IControlExecuteParamPostProcessor postProcessor) {
        postProcessorList.add(postProcessor);
    }
}
