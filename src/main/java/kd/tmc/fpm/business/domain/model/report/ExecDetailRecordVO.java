/*
 * Carries one execution record's fields through Lombok getters and setters, with no logic; ids of
 * members, orgs, users and bills are Long, amounts BigDecimal and times Date.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One execution record (fpm_executeplan) as the execution detail list shows it.
 */
@Getter
@Setter
public class ExecDetailRecordVO implements Serializable {

    private Long executePlanId;
    private String billNo;
    private String planExecuteOp;
    private Long bodySysId;
    private String execOpStatus;
    private String execFailReason;
    private Long reportOrgId;
    private Long reportTypeId;
    private Long subjectMemId;
    private Date executeDate;
    private Long currencyMemId;
    private BigDecimal rate;
    private Long realAmtCurrencyId;
    private BigDecimal realAmt;
    private String bizBillCode;
    /** The bill's form (bos_entityobject id). */
    private String billBizType;
    private String billStatus;
    /**
     * The bill's own currency and amount, held next to realAmt and realAmtCurrencyId; this class
     * does no conversion between them.
     */
    private Long bizBillCurrencyId;
    private BigDecimal bizBillAmt;
    private Long creatorId;
    private Date createTime;
    private Long billId;
}
