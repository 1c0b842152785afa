package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimensionAndDetailType;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;

/**
 * 计划控制：额度查询。
 */
public interface IControlBizService {

    /**
     * @param context   生成参数时的控制上下文
     * @param paramList 单据的控制执行参数
     * @param configMap 结果的界面字段 -> 维度
     * @return 与参数匹配的已生效计划数据行（每行一次）；没有时失败
     */
    BalanceResult queryBalance(ControlContext context, List<ControlExcuteServiceLogParamDTO> paramList,
                               Map<String, DimensionAndDetailType> configMap);

    /**
     * @return 数据行的明细行；数据行不存在时失败
     */
    BalanceResult queryBalanceDetail(QueryDetailParam param);
}
