/*
 * Maps the bill form identifiers that fetch rules handle by default (payment, agent payment and
 * receipt bills) to constants.
 */
package kd.tmc.fpm.common.enums;

/**
 * 执行取数规则支持默认操作的业务单据，编码为单据标识。
 */
public enum MatchRuleBusinessBillEnum {

    /** 付款单 */
    PAYMENT_ORDER("cas_paybill"),
    /** 代发单 */
    GENERATION_ORDER("cas_agentpaybill"),
    /** 收款单 */
    COLLECTION_ORDER("cas_recbill");

    private final String code;

    MatchRuleBusinessBillEnum(String code) {
        this.code = code;
    }

    /**
     * @param code 取值
     * @return 取值对应的常量，未找到时返回 null
     */
    public static MatchRuleBusinessBillEnum getEnumByCode(String code) {
        // Matches the form identifier exactly; any other bill identifier, or null, returns null.
        for (MatchRuleBusinessBillEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
