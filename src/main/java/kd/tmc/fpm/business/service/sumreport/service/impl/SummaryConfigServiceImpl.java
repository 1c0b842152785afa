/*
 * Finds the summary parameter config for a report by reading the report's system and report type
 * and asking the repository for the configs of that pair.
 */
package kd.tmc.fpm.business.service.sumreport.service.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;

/**
 * Holds no state; each call queries the database again.
 */
public class SummaryConfigServiceImpl implements ISummaryConfigService {

    @Override
    public SumPlanParamConfig getSummaryParamConfig(Long reportId) {
        // Loads only the system and report type ids, the two values the config lookup needs.
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "bodysys.id,reporttype.id",
                new QFilter("id", "=", reportId).toArray());
        // An unknown report id gives null rather than an exception.
        if (report == null) {
            return null;
        }
        List<SumPlanParamConfig> configs = new SumPlanRepository().loadSumConfigBySystem(report.getLong("bodysys.id"),
                Collections.singleton(report.getLong("reporttype.id")), true);
        // When several configs match, the first one in the order the repository returns them wins.
        return configs.isEmpty() ? null : configs.get(0);
    }

    @Override
    public SumPlanParamConfig getSummaryParamConfig(Report report) {
        // Uses only the report's id, so the lookup reads the stored system and type, not values
        // changed in memory on the Report.
        return getSummaryParamConfig(report.getId());
    }
}
