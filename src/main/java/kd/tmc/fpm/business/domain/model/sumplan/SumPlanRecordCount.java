package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Counts of a sum plan's subordinates: orgs without a summary, plan reports and lower summaries not reported and
 * reported (with their ids, comma separated), subordinate plans and summaries, reported and unreported ones.
 */
@Getter
@Setter
public class SumPlanRecordCount implements Serializable {

    private int noSumPlanOrgCnt;
    private int noReportPlanBillCnt;
    private int noReportLLSumBillCnt;
    private int reportPlanBillCnt;
    private int reportLLSumBillCnt;
    private int subPlanNum;
    private int subSumPlanNum;
    private int reportedPlanNum;
    private int unReportedPlanNum;
    private String noReportPlanBillIds;
    private String noReportLLSumBillIds;
    private String reportPlanBillIds;
    private String reportLLSumBillIds;
}
