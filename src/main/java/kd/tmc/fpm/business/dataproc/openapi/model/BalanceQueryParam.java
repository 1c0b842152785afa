/*
 * Carries the bill to look up (object type and bill number), the system and reporting org numbers
 * that pick the plan reports, and whether dimension matching is strict.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;

/**
 * 计划余额查询参数：按业务单据（单据标识 + 单据编号）查询其各分录行可用的计划余额
 */
public class BalanceQueryParam implements Serializable {

    /** 业务单据编号 */
    private String bizBillNo;

    /** 业务单据标识 */
    private String bizObjectNo;

    /** 体系编码 */
    private String bodySysNumber;

    /** 编报主体编码 */
    private String reportOrgNumber;

    /** 精确查询：分录行的各维度须与计划数据逐一相同；否则只比较分录行填了的维度 */
    private boolean accurate;

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public String getBizObjectNo() {
        return bizObjectNo;
    }

    public void setBizObjectNo(String bizObjectNo) {
        this.bizObjectNo = bizObjectNo;
    }

    public String getBodySysNumber() {
        return bodySysNumber;
    }

    public void setBodySysNumber(String bodySysNumber) {
        this.bodySysNumber = bodySysNumber;
    }

    public String getReportOrgNumber() {
        return reportOrgNumber;
    }

    public void setReportOrgNumber(String reportOrgNumber) {
        this.reportOrgNumber = reportOrgNumber;
    }

    /**
     * False by default, so an entry's company, settlement and custom dimensions left at 0 match
     * any plan row value; the subject is compared in both modes.
     */
    public boolean isAccurate() {
        return accurate;
    }

    public void setAccurate(boolean accurate) {
        this.accurate = accurate;
    }
}
