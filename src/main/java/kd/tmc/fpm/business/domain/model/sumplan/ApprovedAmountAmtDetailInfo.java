/*
 * Carries one subordinate row's approved amount and its context through Lombok accessors, with no
 * logic.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import lombok.Getter;
import lombok.Setter;

/**
 * 下级报表一行数据的核定金额。evalDetail 为 true 时是明细填报行，否则是主表行。
 */
@Getter
@Setter
public class ApprovedAmountAmtDetailInfo implements Serializable {

    private Long reportDataId;
    private Long reportId;
    private String planReportNumber;
    private BigDecimal approvedAmt;
    /**
     * Both amounts are BigDecimal in amountUnit; this class neither compares nor scales them.
     */
    private BigDecimal originalApprovedAmt;
    private AmountUnit amountUnit;
    private String evalAdjustReason;
    private Long fillUser;
    private boolean evalDetail;
    private boolean approved;
}
