/*
 * Numbers a system's custom dimensions from 1 upwards in ascending id order, and maps each number
 * to the custom field of the supplement bill.
 */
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

    /** 序号 -> 补录单上承载该自定义维度的字段 */
    public static final Map<Integer, String> SUPPLEMENT_BILL_CUSTOM_PROP_MAP;

    static {
        Map<Integer, String> propMap = new LinkedHashMap<>(4);
        propMap.put(1, "custom1");
        propMap.put(2, "custom2");
        propMap.put(3, "custom3");
        // Read-only: callers cannot add a field for a fourth sequence number, so a dimension
        // numbered 4 or more has no entry here.
        SUPPLEMENT_BILL_CUSTOM_PROP_MAP = java.util.Collections.unmodifiableMap(propMap);
    }

    @Override
    public Map<Long, Integer> loadCustomDimSeqMap(Long systemId) {
        Map<Long, Integer> seqMap = new LinkedHashMap<>(4);
        QFilter filter = new QFilter("bodysystem", "=", systemId).and("basedata", "=", DimsionEnums.CUSTOM.getNumber());
        for (DynamicObject dim : QueryServiceHelper.query("fpm_dimension", "id", filter.toArray(), "id")) {
            // The query is sorted by id, and each id gets the current map size plus one. For
            // example, ids 300, 120 and 500 give 120→1, 300→2 and 500→3.
            seqMap.put(dim.getLong("id"), seqMap.size() + 1);
        }
        return seqMap;
    }
}
