package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParam;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 计划余额查询
 */
public interface IBalanceQueryService {

    /**
     * @param param 业务单据及其体系、编报主体
     * @return 每个有匹配计划数据的分录行一条结果；单据、体系或编报主体不存在时失败
     */
    FpmOperateResult<List<BalanceQueryResult>> queryAvailableBalance(BalanceQueryParam param);
}
