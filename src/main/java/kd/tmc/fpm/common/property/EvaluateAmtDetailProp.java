/*
 * Holds two lookups for the amount-approval detail form. The first maps a dimension code to its
 * main-entry field; the second pairs each main-entry field with its detail-entry field. Chaining
 * them takes a dimension code to its detail field, e.g. the ORG code gives main_reportorg, then
 * detail_reportorg.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 金额核定明细界面的字段标识。
 */
public class EvaluateAmtDetailProp {

    /** 主分录（main_entryentity）：维度编码 -> 维度字段。自定义维度的编码为 “Custom_序号”。 */
    public static final Map<String, String> MAIN_ENTRY_DIM_TYPE_FIELD_MAP;

    /** 两分录都有的维度在主分录与明细分录中的对应字段：主分录字段 -> 明细分录字段 */
    public static final Map<String, String> MAIN_DETAIL_ENTRY_OPTIONAL_DIM_FIELD_MAP;

    static {
        // Custom keys are built by string concatenation: the CUSTOM number, "_", then slot digit
        // 1, 2 or 3.
        String custom = DimsionEnums.CUSTOM.getNumber() + "_";
        Map<String, String> mainMap = new LinkedHashMap<>(16);
        mainMap.put(DimsionEnums.ORG.getNumber(), "main_reportorg");
        mainMap.put(DimsionEnums.SUBJECT.getNumber(), "main_subject");
        mainMap.put(DimsionEnums.CURRENCY.getNumber(), "main_currency");
        mainMap.put(DimsionEnums.PERIOD.getNumber(), "main_period");
        mainMap.put(DimsionEnums.COMPANY.getNumber(), "main_company");
        mainMap.put(DimsionEnums.SETLTMENT.getNumber(), "main_settletype");
        // Only slots 1 to 3 have fields; a fourth custom code gets null from get.
        mainMap.put(custom + 1, "main_extmem1id");
        mainMap.put(custom + 2, "main_extmem2id");
        mainMap.put(custom + 3, "main_extmem3id");
        MAIN_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(mainMap);

        // Lists the same nine main fields in the same order, so every value of the first map is a
        // key here.
        Map<String, String> optionalMap = new LinkedHashMap<>(16);
        optionalMap.put("main_reportorg", "detail_reportorg");
        optionalMap.put("main_subject", "detail_subject");
        optionalMap.put("main_currency", "detail_currency");
        optionalMap.put("main_period", "detail_period");
        optionalMap.put("main_company", "detail_company");
        optionalMap.put("main_settletype", "detail_settletype");
        optionalMap.put("main_extmem1id", "detail_extmem1id");
        optionalMap.put("main_extmem2id", "detail_extmem2id");
        optionalMap.put("main_extmem3id", "detail_extmem3id");
        MAIN_DETAIL_ENTRY_OPTIONAL_DIM_FIELD_MAP = Collections.unmodifiableMap(optionalMap);
    }
}
