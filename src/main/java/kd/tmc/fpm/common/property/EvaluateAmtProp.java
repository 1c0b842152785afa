/*
 * Maps dimension codes to fields in the summary entry and in the approval sub-entry of summary
 * approval. Custom dimensions share one key format across both maps.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 金额核定（汇总计划核定）界面的字段标识。
 */
public class EvaluateAmtProp {

    /** 汇总分录（entryentity）：维度编码 -> 维度字段。自定义维度的编码为 “Custom_序号”。 */
    public static final Map<String, String> SUM_ENTRY_DIM_TYPE_FIELD_MAP;

    /**
     * 核定子分录：维度编码 -> 维度字段。自定义维度的编码为 “Custom_序号”。
     */
    public static final Map<String, String> EVAL_ENTRY_DIM_TYPE_FIELD_MAP;

    static {
        // The summary entry holds only period, currency and three custom slots. Any other code,
        // such as the ORG code, gets null from get.
        Map<String, String> sumMap = new LinkedHashMap<>(4);
        sumMap.put(DimsionEnums.PERIOD.getNumber(), "entry_period");
        sumMap.put(DimsionEnums.CURRENCY.getNumber(), "entry_currency");
        // Both maps reuse this prefix, so custom keys such as slot 1 are the same text in each.
        String custom = DimsionEnums.CUSTOM.getNumber() + "_";
        sumMap.put(custom + 1, "entry_otheroptionaldim");
        sumMap.put(custom + 2, "entry_otheroptionaldim2");
        sumMap.put(custom + 3, "entry_otheroptionaldim3");
        SUM_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(sumMap);

        // The approval sub-entry covers org, subject, currency, company, settlement and custom
        // slots. It has no period, so the PERIOD code gets null here.
        Map<String, String> evalMap = new LinkedHashMap<>(16);
        evalMap.put(DimsionEnums.ORG.getNumber(), "eval_reportorg");
        evalMap.put(DimsionEnums.SUBJECT.getNumber(), "eval_subject");
        evalMap.put(DimsionEnums.CURRENCY.getNumber(), "eval_currency");
        evalMap.put(DimsionEnums.COMPANY.getNumber(), "eval_company");
        evalMap.put(DimsionEnums.SETLTMENT.getNumber(), "eval_settletype");
        evalMap.put(custom + 1, "eval_otheroptionaldim");
        evalMap.put(custom + 2, "eval_otheroptionaldim2");
        evalMap.put(custom + 3, "eval_otheroptionaldim3");
        EVAL_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(evalMap);
    }
}
