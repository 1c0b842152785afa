/*
 * Pairs stored roll-up codes with the symbols shown in the drop-down: plus is "1", minus is "2",
 * and "3" is shown as ~ for ignore.
 */
package kd.tmc.fpm.common.enums;

/**
 * 维度成员向上级汇总的方式（sumtype）。名称为下拉显示文字，编码为保存的值。
 */
public enum MemberSumEnum {

    PLUS("1", "+"),
    MINUS("2", "-"),
    IGNORE("3", "~");

    private final String code;
    private final String name;

    MemberSumEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
