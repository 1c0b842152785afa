/*
 * Copies the context's plan execute operation type onto every parameter and fills the context's
 * system map with each parameter's system. Each distinct system id is loaded once, so later
 * processors such as ControlExecuteParamPostProcessorImpl can read systems from the context
 * instead of loading them again.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 上下文与参数互相回填：参数取上下文的执行操作；上下文记下各参数的体系及其维度，供之后的处理与额度查询使用。
 */
public class ControlContextFillBackPostProcessor implements IControlExecuteParamPostProcessor {

    @Override
    public void postProcess(ControlContext context, List<ControlExcuteServiceLogParamDTO> paramList) {
        DimensionRepository repository = new DimensionRepository();
        for (ControlExcuteServiceLogParamDTO param : paramList) {
            param.setPlanExecuteOpType(context.getPlanExecuteOpType());
            // computeIfAbsent loads a system only for ids not yet in the map; if loadSystem
            // returns null, nothing is stored and the load is tried again for the next parameter
            // with that id.
            context.getSystemMap().computeIfAbsent(param.getSystemId(), repository::loadSystem);
        }
    }
}
