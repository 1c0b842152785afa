/*
 * Field keys for the synthesis analysis query: the F7 fields that get a filter listener, the three
 * custom-member filter fields, and a map of required filter fields. The required map is a shared
 * mutable static. Any entry that one caller adds or removes before a query stays visible to every
 * later user of the class in the same JVM.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 综合分析查询（SynthesisQueryReportPlugin）的字段标识。
 */
public class SynthesisReportProp {

    /** 注册 F7 过滤监听的基础资料字段 */
    public static final List<String> F7_SIGN_LIST = Collections.unmodifiableList(Arrays.asList(
            "bodysystem", "analysistemplate", "reporttype", "reporttypesingle", "period", "org", "subjects",
            "currency", "reportcurrency", "company", "settlementmethod", "metricmember"));

    /** 自定义维度过滤字段 */
    public static final List<String> CUSTOMER_SIGN_LIST = Collections.unmodifiableList(Arrays.asList(
            "custommember1", "custommember2", "custommember3"));

    /**
     * 必录过滤字段 -> 字段名称。按模板类型在查询前增删条目，因此是可修改的。
     */
    public static final Map<String, String> MUST_INPUT_SIGN_MAP = new LinkedHashMap<>(16);

    static {
        // The display names are resolved through ResManager once, when the class is initialized.
        // Insertion order fixes the order in which required fields are walked: system, template,
        // report type, period, org, report currency, metric. Currency and the custom members are
        // not in this map.
        MUST_INPUT_SIGN_MAP.put("bodysystem", ResManager.loadKDString("体系", "SynthesisReportProp_0", "tmc-fpm-common", new Object[0]));
        MUST_INPUT_SIGN_MAP.put("analysistemplate", ResManager.loadKDString("分析模板", "SynthesisReportProp_1", "tmc-fpm-common", new Object[0]));
        MUST_INPUT_SIGN_MAP.put("reporttype", ResManager.loadKDString("编报类型", "SynthesisReportProp_2", "tmc-fpm-common", new Object[0]));
        MUST_INPUT_SIGN_MAP.put("period", ResManager.loadKDString("编报期间", "SynthesisReportProp_3", "tmc-fpm-common", new Object[0]));
        MUST_INPUT_SIGN_MAP.put("org", ResManager.loadKDString("编报主体", "SynthesisReportProp_4", "tmc-fpm-common", new Object[0]));
        MUST_INPUT_SIGN_MAP.put("reportcurrency", ResManager.loadKDString("报告币种", "SynthesisReportProp_5", "tmc-fpm-common", new Object[0]));
        MUST_INPUT_SIGN_MAP.put("metricmember", ResManager.loadKDString("分析指标", "SynthesisReportProp_6", "tmc-fpm-common", new Object[0]));
    }
}
