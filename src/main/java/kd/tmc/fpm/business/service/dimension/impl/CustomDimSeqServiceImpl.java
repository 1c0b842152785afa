package kd.tmc.fpm.business.service.dimension.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 体系的自定义维度（fpm_dimension）按id升序编号。
 */
public class CustomDimSeqServiceImpl implements ICustomDimSeqService {

    @Override
    public Map<Long, Integer> loadCustomDimSeqMap(Long systemId) {
        Map<Long, Integer> seqMap = new LinkedHashMap<>(4);
        QFilter filter = new QFilter("bodysystem", "=", systemId).and("basedata", "=", DimsionEnums.CUSTOM.getNumber());
        for (DynamicObject dim : QueryServiceHelper.query("fpm_dimension", "id", filter.toArray(), "id")) {
            seqMap.put(dim.getLong("id"), seqMap.size() + 1);
        }
        return seqMap;
    }
}
