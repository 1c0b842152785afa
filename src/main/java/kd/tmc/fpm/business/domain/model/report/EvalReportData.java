package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * A summary cell of a sum plan under amount approval: the sum report data rows it adds up.
 */
@Getter
@Setter
public class EvalReportData extends ReportData {

    /** The cell's data ids, ascending and comma separated. */
    private String reportDataIdStr;
    /** The data id the approval record keeps the cell under (the first of the cell's ids). */
    private Long approvalReportDataId;
    private BigDecimal originalPlanAmt;
}
