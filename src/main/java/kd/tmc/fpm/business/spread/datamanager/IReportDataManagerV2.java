package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * The report a page shows: its id, template, system and what the sheet currently shows.
 */
public interface IReportDataManagerV2 {

    Long getReportId();

    ReportTemplate getReportTemplate();

    FundPlanSystem getSystem();

    ReportCalcModel getCurrCalcModel();
}
