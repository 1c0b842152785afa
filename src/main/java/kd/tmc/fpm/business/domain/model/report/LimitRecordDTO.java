package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * A limit record: a plan report data row with its plan, locked (pre-occupied), actual and usable amounts.
 */
@Getter
@Setter
public class LimitRecordDTO extends ReportData {

    private BigDecimal planAmt;
    private BigDecimal lockAmt;
    private BigDecimal actAmt;
    /** Usable amount: plan less locked less actual. */
    private BigDecimal useAmt;
    /** The currency (bd_currency) the amounts are in. */
    private Long limitCurrencyId;
}
