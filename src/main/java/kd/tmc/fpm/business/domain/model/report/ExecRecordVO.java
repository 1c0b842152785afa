package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import lombok.Getter;
import lombok.Setter;

/**
 * The executed amounts of one business bill on one report data row, summed over its execution records.
 */
@Getter
@Setter
public class ExecRecordVO implements Serializable {

    private Long bizBillId;
    private Long reportDataId;
    private String bizOrg;
    /** The bill's form (bos_entityobject id). */
    private String billBizType;
    private String bizBillCode;
    private Long bizBillCurrencyId;
    private BigDecimal bizBillAmt;
    private Date executeDate;
    private List<String> planExecuteOpList = new ArrayList<>();
    private BigDecimal preOccupyAmt;
    private BigDecimal preOccupyReleaseAmt;
    private BigDecimal remainPreOccupyAmt;
    private BigDecimal writeAmt;
    private BigDecimal releaseAmt;
    private BigDecimal aclRemainAmt;
    private Long realAmtCurrencyId;
    private List<ControlTraceInfo> assocBizBillInfoList = new ArrayList<>();
}
