/*
 * Lists the dimension types by their dimtype code. Most have an is-test; METRIC, ADJUSTDATATYPE
 * and ACCOUNTTYPE have none. The lookup from code ignores case.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 维度类型。编码即维度成员的 dimtype 取值。
 */
public enum DimensionType {

    /** 组织 */
    ORG("Org"),
    /** 计划科目 */
    SUBJECTS("Subjects"),
    /** 期间 */
    PERIOD("Period"),
    /** 币别 */
    CURRENCY("Currency"),
    /** 公司 */
    COMPANY("Company"),
    /** 结算方式 */
    SETTLEMENT_TYPE("Settlement"),
    /** 度量 */
    METRIC("Metric"),
    /** 自定义维度 */
    CUSTOM("Custom"),
    /** 明细维度 */
    DETAILDIM("DetailDim"),
    /** 调整数据类型 */
    ADJUSTDATATYPE("AdjustDataType"),
    /** 科目类型 */
    ACCOUNTTYPE("AccountType");

    private final String number;

    DimensionType(String number) {
        this.number = number;
    }

    /**
     * Returns the stored form, e.g. Settlement for SETTLEMENT_TYPE, which differs from the
     * constant name.
     */
    public String getNumber() {
        return number;
    }

    public boolean isOrgDim() {
        return this == ORG;
    }

    public boolean isSubjectDim() {
        return this == SUBJECTS;
    }

    public boolean isPeriodDim() {
        return this == PERIOD;
    }

    public boolean isCurrencyDim() {
        return this == CURRENCY;
    }

    public boolean isCompany() {
        return this == COMPANY;
    }

    public boolean isSettlementType() {
        return this == SETTLEMENT_TYPE;
    }

    public boolean isCustomDim() {
        return this == CUSTOM;
    }

    public boolean isDetailDim() {
        return this == DETAILDIM;
    }

    /**
     * 编码比较不区分大小写，因此字段标识 org、subjects、currency 也能找到对应类型。
     *
     * @param number 编码
     * @return 编码对应的维度类型，未找到时返回 null
     */
    public static DimensionType getDimsionByNumber(String number) {
        for (DimensionType type : values()) {
            // A null code never matches and gives null. The first constant in declaration order
            // would win, though the codes here differ even when case is ignored.
            if (type.number.equalsIgnoreCase(number)) {
                return type;
            }
        }
        return null;
    }
}
