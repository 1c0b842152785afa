package kd.tmc.fpm.business.service.sumreport.service;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;

/**
 * The summary parameter config that applies to a report.
 */
public interface ISummaryConfigService {

    /**
     * @param reportId a plan or summary report (fpm_report)
     * @return the first enabled config of the report's system that serves its report type; null when none
     */
    SumPlanParamConfig getSummaryParamConfig(Long reportId);

    SumPlanParamConfig getSummaryParamConfig(Report report);
}
