package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * A report period type of a system (fpm_orgreporttype): its period type, the period type whose members detail one of
 * its periods (null when it has none), and whether rolling periods are expanded into their detail periods too.
 */
public class ReportPeriodType implements Serializable {

    private Long id;

    private PeriodType periodType;

    private PeriodType detailPeriodType;

    private boolean rollIncludeDetailPeriod;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public PeriodType getDetailPeriodType() {
        return detailPeriodType;
    }

    public void setDetailPeriodType(PeriodType detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }

    public boolean isRollIncludeDetailPeriod() {
        return rollIncludeDetailPeriod;
    }

    public void setRollIncludeDetailPeriod(boolean rollIncludeDetailPeriod) {
        this.rollIncludeDetailPeriod = rollIncludeDetailPeriod;
    }
}
