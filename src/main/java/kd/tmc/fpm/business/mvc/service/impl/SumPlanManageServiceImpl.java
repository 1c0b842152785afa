package kd.tmc.fpm.business.mvc.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanManageService;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;

/**
 * A sum plan (fpm_reportplansum) shows its summary report (originalreportids, fpm_report): the summed amounts, or, with
 * data status 2, the amounts after internal offset. The drawn sheet is kept in the page cache under BOOK.
 */
public class SumPlanManageServiceImpl implements ISumPlanManageService {

    public static final String BOOK = "sum_plan_book";

    private final ReportRepository repository = new ReportRepository();

    @Override
    public FpmOperateResult<IReportDataManagerV2> load(Long sumPlanId, Long systemId, SumPlanHeader header, IFpmPageCacheService cacheService) {
        DynamicObject sumPlan = sumPlanId == null ? null : BusinessDataServiceHelper.loadSingle(sumPlanId, "fpm_reportplansum");
        if (sumPlan == null) {
            return FpmOperateResult.error(ResManager.loadKDString("汇总编制单据不存在。", "SumPlanManageServiceImpl_0", "tmc-fpm-business"));
        }
        String reportIds = sumPlan.getString("originalreportids");
        Long reportId = reportIds == null || reportIds.trim().isEmpty() ? null : Long.valueOf(reportIds.split(",")[0].trim());
        FundPlanSystem system = repository.loadSystem(systemId != null && systemId != 0L ? systemId : sumPlan.getLong("bodysys.id"));
        return loadReport(reportId, system, header, cacheService);
    }

    /**
     * Lays out the summary report (fpm_report) of the system as the sum plan's header asks and keeps its cells in the
     * page cache.
     *
     * @return the report's data manager; an error when the report does not exist
     */
    public FpmOperateResult<IReportDataManagerV2> loadReport(Long reportId, FundPlanSystem system, SumPlanHeader header,
                                                             IFpmPageCacheService cacheService) {
        Report report = repository.loadReport(reportId, system);
        if (report == null) {
            return FpmOperateResult.error(ResManager.loadKDString("汇总编制单据的汇总报表不存在。", "SumPlanManageServiceImpl_1", "tmc-fpm-business"));
        }
        ReportDataManagerV2 manager = new ReportDataManagerV2(report, system, false, null);
        manager.setOffsetData(header != null && header.getDataStatus() == 2);
        manager.setSumPlan(true);
        manager.selectPageMembers(header == null ? null : header.getPageDimMemberIds());
        cacheService.put(BOOK, manager.buildBook(new CellDataSource(cacheService)));
        return FpmOperateResult.success(manager);
    }
}
