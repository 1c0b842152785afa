/*
 * Turns queried rows, each carrying an id, into summary plan configuration objects, and rejects
 * any other target class with IllegalArgumentException. For each row it reloads the record from
 * the given entity and loads every configuration of that record's system through
 * SumPlanRepository. It keeps the one whose id equals the record's, so the output follows row
 * order. Rows whose record no longer exists add nothing.
 */
package kd.tmc.fpm.business.mvc.converter.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;

/**
 * 按查询出的记录（含 id）转换为领域对象
 */
public class ConverterUtils {

    /**
     * @param clazz      领域对象类型，支持汇总方案配置 {@link SumPlanParamConfig}
     * @param rows       查询结果，每行含 id
     * @param loadDetail 是否带出明细（汇总方案配置的组织树）
     * @param entityName 记录所属实体（fpm_summaryconfig）
     * @return 与查询结果同序的领域对象；记录已不存在的略过
     */
    public static <T> List<T> convert(Class<T> clazz, DynamicObjectCollection rows, boolean loadDetail, String entityName) {
        // The class check runs before anything else, so an unsupported class fails even when rows
        // is empty.
        if (clazz != SumPlanParamConfig.class) {
            throw new IllegalArgumentException("no converter for " + clazz.getName());
        }
        List<T> result = new ArrayList<>(rows.size());
        // One repository serves every row, but each row still costs one record load and one load
        // of all configurations of its system.
        SumPlanRepository repository = new SumPlanRepository();
        for (DynamicObject row : rows) {
            DynamicObject config = TmcDataServiceHelper.loadSingle(row.get("id"), entityName);
            if (config == null) {
                continue;
            }
            for (SumPlanParamConfig paramConfig : repository.loadSumConfigBySystem(config.getLong("bodysys.id"), null, false)) {
                // From its system's list, only the configuration with the record's own id is kept.
                if (paramConfig.getId().equals(config.getLong("id"))) {
                    if (!loadDetail) {
                        // The list is emptied on the loaded object itself, so the caller gets the
                        // same list with no entries.
                        paramConfig.getConfigInfoList().clear();
                    }
                    result.add(clazz.cast(paramConfig));
                }
            }
        }
        return result;
    }
}
