/*
 * Lists the income, expense and other directions by their inoutdirection code, which getNumber
 * returns.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 收支方向（inoutdirection）。
 */
public enum InoutDirectionType {

    /** 收入 */
    IN("1"),
    /** 支出 */
    OUT("2"),
    /** 其他 */
    OTHER("3");

    private final String number;

    InoutDirectionType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
