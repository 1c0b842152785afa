/*
 * Holds the smallest available plan balance found for one bill entry, and the currency member
 * number of the plan row it came from.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 一个分录行可用的计划余额：匹配的计划数据中可用额（计划 - 预占 - 实占，元）最小者及其币别
 */
public class BalanceQueryAvailableResult implements Serializable {

    /**
     * Already multiplied by the amount unit, so it is in yuan.
     */
    private BigDecimal minAvailableAmt;

    /** 币别成员编码 */
    private String currencyNum;

    public BigDecimal getMinAvailableAmt() {
        return minAvailableAmt;
    }

    public void setMinAvailableAmt(BigDecimal minAvailableAmt) {
        this.minAvailableAmt = minAvailableAmt;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public void setCurrencyNum(String currencyNum) {
        this.currencyNum = currencyNum;
    }
}
