package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

/**
 * A report period type of a system (fpm_orgreporttype): the period type whose members detail one of its periods (null
 * when it has none), and whether rolling periods are expanded into their detail periods too.
 */
public class ReportPeriodType implements Serializable {

    private Long id;

    private Long detailPeriodType;

    private boolean rollIncludeDetailPeriod;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDetailPeriodType() {
        return detailPeriodType;
    }

    public void setDetailPeriodType(Long detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }

    public boolean isRollIncludeDetailPeriod() {
        return rollIncludeDetailPeriod;
    }

    public void setRollIncludeDetailPeriod(boolean rollIncludeDetailPeriod) {
        this.rollIncludeDetailPeriod = rollIncludeDetailPeriod;
    }
}
