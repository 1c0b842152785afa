package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;

/**
 * Loading a sum plan's summary report.
 */
public interface ISumPlanManageService {

    /**
     * Lays out the summary report of the sum plan (fpm_reportplansum) as its header asks and keeps its cells in the page
     * cache.
     *
     * @return the report's data manager; an error when the sum plan or its summary report does not exist
     */
    FpmOperateResult<IReportDataManagerV2> load(Long sumPlanId, Long systemId, SumPlanHeader header, IFpmPageCacheService cacheService);
}
