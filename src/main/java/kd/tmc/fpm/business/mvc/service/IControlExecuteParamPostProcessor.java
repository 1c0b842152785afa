package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 控制执行参数的后置处理：按注册顺序对生成的参数逐个处理，可补充、合并或剔除参数。
 */
public interface IControlExecuteParamPostProcessor {

    /**
     * @param context   控制上下文
     * @param paramList 参数，就地修改
     */
    void postProcess(ControlContext context, List<ControlExcuteServiceLogParamDTO> paramList);
}
