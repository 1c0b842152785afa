package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.Date;

/**
 * A member of the period dimension with its date range.
 */
public class PeriodMember extends DimMember {

    private Date startDate;

    private Date endDate;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** The report type (fpm_orgreporttype) the period belongs to. */
    private Long periodTypeId;

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }
}
