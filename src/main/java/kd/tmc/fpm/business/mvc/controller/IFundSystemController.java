/*
 * Loads a fund plan system with its dimensions and members.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * 资金计划体系
 */
public interface IFundSystemController {

    /**
     * @param systemId 体系id（fpm_bodysysmanage）
     * @return 体系及其维度、维度成员
     */
    FundPlanSystem loadSystem(Long systemId);

    /**
     * @param systemId 体系id（fpm_bodysysmanage）
     * @return 体系的组织维度及其成员，没有时返回null
     */
    default kd.tmc.fpm.business.domain.model.dimension.Dimension loadOrgDimensionBySystemId(Long systemId) {
        // Loads the whole system and returns its main ORG dimension; loadSystem must return a
        // system here, because its result is used directly.
        return loadSystem(systemId).getMainDimensionByDimType(kd.tmc.fpm.business.domain.enums.DimensionType.ORG);
    }
}
