package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A report as the data verification rules see it: which report, org, system, report type and period.
 */
@Getter
@Setter
public class VerifyReport implements Serializable {

    private Long reportId;
    private String number;
    private Long orgId;
    private String orgName;
    private Long systemId;
    private Long reportTypeId;
    private Long reportPeriodId;
    private String reportPeriodName;
    private String templateType;

    /** Whether the report has been filled in (fpm_report.initflag). */
    private Boolean initflag;

    /**
     * @return the report period as a period member of the report type
     */
    public kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember getPeriodMember() {
        kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember member = new kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember();
        member.setId(reportPeriodId);
        member.setName(reportPeriodName);
        member.setPeriodTypeId(reportTypeId);
        return member;
    }
}
