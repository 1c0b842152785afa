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
}
