/*
 * Lists the beginning and ending marks of a subject by code, with isBeginning true only for
 * BEGINNING.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 科目的期初/期末标识（beginorendmark），编码同 BeginOrEndMarkEnum。
 */
public enum PeriodDirection implements ITypeEnum {

    /** 期初 */
    BEGINNING("1"),
    /** 期末 */
    ENDING("2");

    private final String number;

    PeriodDirection(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isBeginning() {
        return this == BEGINNING;
    }
}
