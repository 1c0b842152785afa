/*
 * Field keys of the supplement bill, held as read-only constants. Lists name the member fields
 * filtered by system and dimension type, and the three custom-dimension fields. Maps link entry
 * fields or list columns to dimension codes. The static block builds every map once, in a fixed
 * insertion order, before any caller can read them.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 补录单（fpm_supplement_bill）的字段标识。
 */
public class SupplementBillProp {

    /** 需要按体系与维度类型过滤的成员字段 */
    public static final List<String> F7_LIST = Collections.unmodifiableList(Arrays.asList(
            "reportorg", "subject", "company", "settlement"));

    /** 分录中的自定义维度字段 */
    public static final List<String> CUSTOMER_LIST = Collections.unmodifiableList(Arrays.asList(
            "custom1", "custom2", "custom3"));

    /** 导入时按编码转换为成员的分录字段 -> 维度编码 */
    public static final Map<String, String> ENTRY_IMPORT_PROP_DIM_TYPE_MAP;

    /** 分录中的明细维度字段 -> 明细维度编码 */
    public static final Map<String, String> ENTRY_DETAIL_DIMENSION_NUMBER_MAP;

    /** 列表中的明细维度列 -> 明细维度编码 */
    public static final Map<String, String> ENTRY_DETAIL_DIMENSION_NUMBER_MAP_FOR_LIST;

    static {
        // Only subject, company and settlement are converted from a number to a member on import.
        // The codes come from DimsionEnums, so they follow that enum rather than literal strings.
        Map<String, String> importMap = new LinkedHashMap<>(4);
        importMap.put("subject", DimsionEnums.SUBJECT.getNumber());
        importMap.put("company", DimsionEnums.COMPANY.getNumber());
        importMap.put("settlement", DimsionEnums.SETLTMENT.getNumber());
        ENTRY_IMPORT_PROP_DIM_TYPE_MAP = Collections.unmodifiableMap(importMap);

        // Both detail maps hold the same eight dimension codes in the same order. They differ only
        // in the keys, so a change to one code must be made in both.
        Map<String, String> detailMap = new LinkedHashMap<>(16);
        detailMap.put("opusertype", "CONNTERPARTY_TYPE");
        detailMap.put("opusername", "COUNTERPARTY_NAME");
        detailMap.put("bankcate", "BANK_CATE");
        detailMap.put("businesspartner", "BUSINESS_PARTNER");
        detailMap.put("contractno", "CONTRACT_NO");
        detailMap.put("contractname", "CONTRACT_NAME");
        detailMap.put("plandate", "PLAN_DATE");
        detailMap.put("bankaccount", "BANK_ACCOUNT");
        ENTRY_DETAIL_DIMENSION_NUMBER_MAP = Collections.unmodifiableMap(detailMap);

        // For list columns, basic-data fields carry a ".name" suffix, so the list shows and
        // matches the display name. For example, bankcate.name maps to BANK_CATE, while plain-text
        // columns such as contractno keep the bare key.
        Map<String, String> listMap = new LinkedHashMap<>(16);
        listMap.put("opusertype", "CONNTERPARTY_TYPE");
        listMap.put("opusername.name", "COUNTERPARTY_NAME");
        listMap.put("bankcate.name", "BANK_CATE");
        listMap.put("businesspartner.name", "BUSINESS_PARTNER");
        listMap.put("contractno", "CONTRACT_NO");
        listMap.put("contractname", "CONTRACT_NAME");
        listMap.put("plandate", "PLAN_DATE");
        listMap.put("bankaccount.name", "BANK_ACCOUNT");
        ENTRY_DETAIL_DIMENSION_NUMBER_MAP_FOR_LIST = Collections.unmodifiableMap(listMap);
    }
}
