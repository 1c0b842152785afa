/*
 * Holds the stored code for the effect a failed verification rule has on submit: "1" warns and
 * still allows it, "2" blocks it.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 数据校验规则未通过时对提交的影响。
 */
public enum ReportVerifyCheckEffectEnum {

    /** 提示后可继续提交 */
    REPORT("1"),
    /** 不允许提交 */
    DISABLE("2");

    private final String code;

    ReportVerifyCheckEffectEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
