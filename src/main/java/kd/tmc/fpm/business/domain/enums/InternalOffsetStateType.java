/*
 * Lists whether plan amounts are shown before or after internal offset, by internaloffsetstate
 * code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 内部抵消状态（internaloffsetstate）。
 */
public enum InternalOffsetStateType {

    /** 抵消前 */
    BEFOREOFFSET("1"),
    /** 抵消后：计划金额减去内部抵消金额（offsetamt） */
    AFTEROFFSET("2");

    private final String number;

    InternalOffsetStateType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
