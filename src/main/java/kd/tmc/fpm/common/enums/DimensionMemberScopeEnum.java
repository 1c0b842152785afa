/*
 * Pairs stored scope codes with display names: an analysis template dimension either uses fixed
 * members ("1") or lets the user pick members when viewing ("2").
 */
package kd.tmc.fpm.common.enums;

/**
 * 分析模板维度的成员范围（dimmemberscope / memberscope）。
 */
public enum DimensionMemberScopeEnum {

    FIXED_MEMBER("1", "固定成员"),
    SELECT_WHEN_VIEWING("2", "查看时选取");

    private final String value;
    private final String name;

    DimensionMemberScopeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
