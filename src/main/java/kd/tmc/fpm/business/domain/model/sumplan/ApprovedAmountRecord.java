/*
 * Carries one approval record's header and its summary cells through Lombok accessors, with no
 * logic.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import lombok.Getter;
import lombok.Setter;

/**
 * 汇总编制单据的金额核定记录（fpm_approvedplanquota），每张汇总单据一条。
 */
@Getter
@Setter
public class ApprovedAmountRecord implements Serializable {

    private Long sumPlanRecordId;
    private Long systemId;
    /** 汇总编报主体 */
    private Long member;
    private Long orgReportType;
    private Long orgReportPeriod;
    private SumPlanSumType summaryt;
    private String number;
    /**
     * The exchange rate table and date are kept on the record next to the amounts.
     */
    private Long exRateTable;
    private Date exRateDate;
    /** 核定金额的金额单位 */
    private AmountUnit amountUnit;
    /**
     * Left null until set, unlike the empty lists of other models here.
     */
    private List<ApprovedAmountAmtInfo> amountAmtInfoList;
}
