/*
 * Pairs each stored range code with its display name: a dimension member covers either only its
 * own business record or its sublevels too.
 */
package kd.tmc.fpm.common.enums;

/**
 * 维度成员对应业务基础资料的范围（bizbdrange）。
 */
public enum BizBDRangeEnum {

    ONLYSELF("1", "仅本级"),
    SUBLEVEL("2", "包含下级");

    private final String value;
    private final String name;

    BizBDRangeEnum(String value, String name) {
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
