package kd.tmc.fpm.business.domain.enums;

/**
 * 明细维度类型。编码即常量名，与明细计划字段的 detaildimtype 取值相同。
 */
public enum DetailDimType {

    /** 计划金额 */
    PLAN_AMOUNT(null),
    /** 往来单位类型 */
    CONNTERPARTY_TYPE(null),
    /** 往来单位名称 */
    COUNTERPARTY_NAME(null),
    /** 银行类别 */
    BANK_CATE("bd_bankcgsetting"),
    /** 商务伙伴 */
    BUSINESS_PARTNER("bd_bizpartner"),
    /** 合同编号 */
    CONTRACT_NO(null),
    /** 合同名称 */
    CONTRACT_NAME(null),
    /** 计划日期 */
    PLAN_DATE(null),
    /** 银行账号 */
    BANK_ACCOUNT(null);

    /** 引用的基础资料标识，没有时为 null */
    private final String extVal;

    DetailDimType(String extVal) {
        this.extVal = extVal;
    }

    public String getNumber() {
        return name();
    }

    public String getExtVal() {
        return extVal;
    }

    /**
     * @param number 编码
     * @return 编码对应的明细维度类型，未找到时返回 null
     */
    public static DetailDimType getDimsionByNumber(String number) {
        for (DetailDimType type : values()) {
            if (type.getNumber().equals(number)) {
                return type;
            }
        }
        return null;
    }
}
