package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import lombok.Getter;
import lombok.Setter;

/**
 * One report to check against the verification rules: the report, the record it belongs to (the report itself, a
 * summary or an adjustment), its org, system, report type and period, where its data comes from, whether the check runs
 * for a (batch) submit, and the rules that apply (loaded by the controller).
 */
@Getter
@Setter
public class ReportRuleCheckDTO implements Serializable {

    private Long reportId;
    private Long recordId;
    private Long orgId;
    private String orgName;
    private String reportNumber;
    private Long systemId;
    private Long reportTypeId;
    private Long reportPeriodId;
    private String reportPeriodName;
    private String templateType;
    private ReportDataSourceType dataSourceType;
    /** The page's report data manager (page cache text); null to read the stored report. */
    private String reportManagerJson;
    private boolean fromCommit;
    private boolean batchCommit;
    private List<Long> ruleIds = new ArrayList<>();
}
