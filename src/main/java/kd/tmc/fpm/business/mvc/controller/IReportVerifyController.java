package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckParamDTO;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;

/**
 * Checks report data against the verification rules (fpm_reportcheckrule) of its system and report type.
 */
public interface IReportVerifyController {

    /**
     * @return one check per report that has rules, with its rules
     */
    List<ReportRuleCheckDTO> loadRule(ReportRuleCheckParamDTO checkParam);

    /**
     * Loads the rules of the check's report into it.
     *
     * @param manager the report as a page shows it; null to read the stored report
     * @return whether any rule applies
     */
    boolean loadRule(ReportRuleCheckDTO checkDTO, IReportDataManagerV2 manager);

    /**
     * Runs the check's rules (none without a check). When any rule fails the operation is stopped and the failures are
     * shown in the rule result dialog, which decides whether it goes on. A check that is not for a submit and passes
     * shows a success message.
     */
    void ruleCheck(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args);
}
