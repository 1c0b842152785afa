package kd.tmc.fpm.business.domain.enums;

/**
 * 内部抵消状态（internaloffsetstate）。
 */
public enum InternalOffsetStateType {

    /** 抵消前 */
    BEFOREOFFSET("1");

    private final String number;

    InternalOffsetStateType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
