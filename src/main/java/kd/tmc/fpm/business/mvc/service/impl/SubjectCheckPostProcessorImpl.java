/*
 * Removes every parameter without a subject id; ControlExecuteParamPostProcessorImpl sets the
 * subject only when a SUBJECTS dimension value matched a member.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 计划按科目控制：匹配不到体系计划科目的参数剔除。
 */
public class SubjectCheckPostProcessorImpl implements IControlExecuteParamPostProcessor {

    @Override
    public void postProcess(ControlContext context, List<ControlExcuteServiceLogParamDTO> paramList) {
        // removeIf changes the caller's list in place.
        paramList.removeIf(param -> param.getSubjectId() == null);
    }
}
