/*
 * Field identifiers for the multi-dimensional analysis form. It holds the basic-data fields that
 * get F7 filtering, the custom dimension filter fields, and the required filters mapped to display
 * names that are localized when the class loads.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多维查询分析（fpm_linkanalysereport）的字段标识。
 */
public class ReportPlanSearchAnalyseProp {

    /** 注册 F7 过滤与选择后监听的基础资料字段 */
    public static final List<String> F7_SIGN_LIST = Collections.unmodifiableList(Arrays.asList(
            "metric", "org", "subjects", "currency", "reportcurrency", "company", "settlementmethod"));

    /** 自定义维度过滤字段 */
    public static final List<String> CUSTOMER_SIGN_LIST = Collections.unmodifiableList(Arrays.asList(
            "custommember1", "custommember2", "custommember3"));

    /** 必录过滤字段 -> 字段名称 */
    public static final Map<String, String> MUST_INPUT_SIGN_MAP;

    static {
        // The linked map keeps the order system, report type, period, metric, so iteration visits
        // required fields in that order. Each name is resolved through ResManager once, at class
        // initialization, and then stays fixed in the static map.
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put("bodysystem", ResManager.loadKDString("体系", "ReportPlanSearchAnalyseProp_0", "tmc-fpm-common", new Object[0]));
        map.put("reporttype", ResManager.loadKDString("编报类型", "ReportPlanSearchAnalyseProp_1", "tmc-fpm-common", new Object[0]));
        map.put("period", ResManager.loadKDString("编报期间", "ReportPlanSearchAnalyseProp_2", "tmc-fpm-common", new Object[0]));
        map.put("metric", ResManager.loadKDString("分析指标", "ReportPlanSearchAnalyseProp_3", "tmc-fpm-common", new Object[0]));
        MUST_INPUT_SIGN_MAP = Collections.unmodifiableMap(map);
    }
}
