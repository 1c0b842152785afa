/*
 * Field keys of the summary parameter configuration, held as shared constants. One list names the
 * basic-data fields that are filtered by system, and one read-only ordered map covers the
 * batch-set fields.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 汇总参数配置（fpm_summaryconfig）的字段标识。
 */
public class SummaryConfigProp {

    /** 需要按体系过滤的基础资料字段 */
    public static final List<String> F7_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "sumreporttype", "sum_currencymapcase"));

    /**
     * 批量设置返回的字段 -> 是否写入非叶子组织行。分录字段为 “sum_” 加字段标识，叶子行不写入。
     */
    public static final Map<String, Boolean> BATCH_SET_FIELDS_FOR_LEAF;

    static {
        // The map is a LinkedHashMap, so callers iterating it see issumaudit before
        // ischecksublimit. It is then wrapped read-only, so no caller can add or drop fields.
        Map<String, Boolean> map = new LinkedHashMap<>(4);
        map.put("issumaudit", Boolean.TRUE);
        map.put("ischecksublimit", Boolean.TRUE);
        BATCH_SET_FIELDS_FOR_LEAF = Collections.unmodifiableMap(map);
    }
}
