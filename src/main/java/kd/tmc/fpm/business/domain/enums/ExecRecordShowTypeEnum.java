/*
 * Lists the two display modes for linked execution records, summed per business bill or listed per
 * record, by showtype code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 执行记录联查的展示方式（showtype）。
 */
public enum ExecRecordShowTypeEnum implements ITypeEnum {

    /** 业务单据汇总 */
    BUSINESS_BILL_SUM("1"),
    /** 执行记录明细 */
    EXEC_RECORD_DETAIL("2");

    private final String number;

    ExecRecordShowTypeEnum(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
