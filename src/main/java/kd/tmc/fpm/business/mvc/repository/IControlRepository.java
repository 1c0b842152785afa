package kd.tmc.fpm.business.mvc.repository;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划控制的配置读取。
 */
public interface IControlRepository {

    /**
     * @return 体系下已启用、适用于编报类型与编报主体的管控方式配置（fpm_controlwayconfig），没有时为 null
     */
    DynamicObject loadControlWayConfig(Long systemId, Long reportTypeId, Long reportOrgId);
}
