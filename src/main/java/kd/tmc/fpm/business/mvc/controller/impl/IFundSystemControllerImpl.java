/*
 * Loads a fund plan system by id by passing each call to a dimension repository that the instance
 * creates once and keeps.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.controller.IFundSystemController;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;

/**
 * 资金计划体系，由维度仓库读取
 */
public class IFundSystemControllerImpl implements IFundSystemController {

    private final DimensionRepository dimensionRepository = new DimensionRepository();

    @Override
    public FundPlanSystem loadSystem(Long systemId) {
        return dimensionRepository.loadSystem(systemId);
    }
}
