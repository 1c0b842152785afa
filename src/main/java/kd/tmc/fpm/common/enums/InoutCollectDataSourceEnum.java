/*
 * Records how an income/expense collection bill was created: added by hand ("1") or by smart
 * collection ("2").
 */
package kd.tmc.fpm.common.enums;

/**
 * 收支采集单的数据来源（datasource）。
 */
public enum InoutCollectDataSourceEnum {

    /** 手工新增 */
    HAND_NEW("1"),
    /** 智能采集 */
    INTELLIGENT_COLLECT("2");

    private final String code;

    InoutCollectDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
