/*
 * Holds the stored direction code of a collection bill entry: income is "1" and expense is "2".
 */
package kd.tmc.fpm.common.enums;

/**
 * 收支采集单的收支方向（entry_inoutdirection），取值同 InoutDirectionType。
 */
public enum InoutCollectInoutDirectionEnum {

    /** 收入 */
    IN("1"),
    /** 支出 */
    OUT("2");

    private final String code;

    InoutCollectInoutDirectionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
