/*
 * Drives the sum plan page. load builds a report data manager through SumPlanManageServiceImpl,
 * stores it in the view cache, and pushes the page dimensions and the spreadsheet book to the
 * view. updateReportData and save then read that cached manager back, update it and store it
 * again, and release drops it together with the page cache. countSumPlan and interiorOffset work
 * directly on the stored fpm_reportplansum bill: the first counts reported and unreported
 * subordinate bills for the view; the second writes offset amounts into the first summary report
 * and replaces the bill's fpm_innercancelrecord rows. Each call builds its page cache service from
 * the view's page id.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.ISumPlanManageController;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanManageServiceImpl;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * The sum plan page's controller. The report shown is the one of the selected card (page cache OLD_REPORT_ID), else
 * the sum plan's first summary report; it is laid out like a plan report, as the page's header asks (data status,
 * page members). Subordinates are counted from the summary parameter config: the sum plan org's descendants that sum
 * and audit have lower summaries (fpm_reportplansum), the others plan reports (fpm_report), of the same period.
 * Internal offset takes off the amounts of summary rows whose company is an org of the sum plan's tree (the company
 * member's relcaporg is the org member's sourceid) and records each in fpm_innercancelrecord.
 */
public class SumPlanManageController implements ISumPlanManageController {

    /**
     * Page cache key for the id of the report the user last selected; load reopens that report in
     * place of the default one.
     */
    private static final String CURRENT_REPORT = "OLD_REPORT_ID";

    private final ISumPlanManageView view;

    private final ReportRepository repository = new ReportRepository();

    public SumPlanManageController(ISumPlanManageView view) {
        this.view = view;
    }

    /**
     * Builds a new service object on each call; all of them reach the page's cache through the
     * same page id.
     */
    private FpmPageCacheService cacheService() {
        return new FpmPageCacheService(view.getPageId());
    }

    @Override
    public void load(Long sumPlanId, Long systemId, SumPlanLoadType loadType) {
        // The same header feeds both the default load and the reload of a selected report, so both
        // are laid out alike.
        SumPlanHeader header = view.getReferIndex(true);
        FpmOperateResult<IReportDataManagerV2> result = new SumPlanManageServiceImpl().load(sumPlanId, systemId, header, cacheService());
        String selected = view.getCache().get(CURRENT_REPORT);
        // An empty or "0" selection, or one equal to the report already loaded, keeps the default
        // result; otherwise a second load runs with the system of the first result.
        if (result.isSuccess() && selected != null && !selected.isEmpty() && !"0".equals(selected)
                && !Objects.equals(Long.valueOf(selected), result.getData().getReportId())) {
            result = new SumPlanManageServiceImpl().loadReport(Long.valueOf(selected), result.getData().getSystem(), header, cacheService());
        }
        // A failure of either load ends here: the view gets the messages, and nothing is cached or
        // refreshed.
        if (!result.isSuccess()) {
            view.loadCallback(false, result.getMessageList());
            return;
        }
        ReportDataManagerV2 manager = (ReportDataManagerV2) result.getData();
        // The manager is stored before the view is refreshed; getManagerFromCache,
        // updateReportData and save read it back from the view cache.
        ReportDataManagerFactoryV2.putReportDataManagerV2(view.getCache(), manager);
        // The second argument is true for every load type except LOAD.
        view.refreshPageDim(manager.getCurrCalcModel().getPageDimValList(), loadType != SumPlanLoadType.LOAD, manager.getReportTemplate());
        // The book comes from the page cache under SumPlanManageServiceImpl.BOOK, not from the
        // manager.
        view.refreshBook(cacheService().get(SumPlanManageServiceImpl.BOOK, Book.class));
        view.loadCallback(true, Collections.emptyList());
    }

    /** Before a report is loaded the page has an empty one: no template dimensions, no data. */
    @Override
    public IReportDataManagerV2 getManagerFromCache() {
        ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getReportDataManagerV2(view.getCache());
        if (manager != null) {
            return manager;
        }
        // The fallback is not put into the cache, so every call made before a load builds a new
        // empty manager.
        Report empty = new Report();
        empty.setTemplate(new kd.tmc.fpm.business.domain.model.template.ReportTemplate());
        return new ReportDataManagerV2(empty, new FundPlanSystem(), false, null);
    }

    @Override
    public void updateReportData(List<Cell> cells) {
        ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getReportDataManagerV2(view.getCache());
        // Nothing happens before a report is loaded or when no cells are given.
        if (manager == null || cells == null || cells.isEmpty()) {
            return;
        }
        // Only the cells returned by updateData are sent back to the view, and nothing is sent
        // when it returns none.
        List<Cell> changed = manager.updateData(cells, new CellDataSource(cacheService()));
        // The edited manager is stored again so that the cache holds its new state for the next
        // call.
        ReportDataManagerFactoryV2.putReportDataManagerV2(view.getCache(), manager);
        if (!changed.isEmpty()) {
            view.updateCell(changed);
        }
    }

    @Override
    public void save() {
        ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getReportDataManagerV2(view.getCache());
        // Saving is skipped when no report is loaded or the manager has no dirty data.
        if (manager == null || !manager.hasDirty()) {
            return;
        }
        // Changed rows and deleted data ids go to the repository in one call.
        repository.saveReportData(manager.getReport(), manager.getChangedData(), manager.getDeletedDataIds());
        // After saving, the report is reloaded with the current header, and the fresh manager
        // replaces the cached one, so later edits start from the stored data.
        ReportDataManagerFactoryV2.putReportDataManagerV2(view.getCache(), (ReportDataManagerV2) new SumPlanManageServiceImpl()
                .loadReport(manager.getReportId(), manager.getSystem(), view.getReferIndex(true), cacheService()).getData());
    }

    @Override
    public void countSumPlan(Long sumPlanId) {
        // A null id or a missing bill ends silently, and the view's counts are left as they were.
        DynamicObject sumPlan = sumPlanId == null ? null : BusinessDataServiceHelper.loadSingle(sumPlanId, "fpm_reportplansum");
        if (sumPlan == null) {
            return;
        }
        Set<Long> planOrgs = new HashSet<>();
        Set<Long> sumOrgs = new HashSet<>();
        String reportIds = sumPlan.getString("originalreportids");
        // Only the first id of the comma-separated originalreportids selects the summary config;
        // for example, "101, 102" uses 101 after trimming.
        SumPlanParamConfig config = reportIds == null || reportIds.isEmpty() ? null
                : FpmServiceFactory.getBizService(ISummaryConfigService.class).getSummaryParamConfig(Long.valueOf(reportIds.split(",")[0].trim()));
        Long orgId = sumPlan.getLong("reportorg.id");
        if (config != null) {
            for (SumPlanParamConfigInfo info : config.getConfigInfoList()) {
                // Only config nodes of the sum plan's own org are used; because both targets are
                // sets, an org reached twice is counted once.
                if (!Objects.equals(info.getOrgMemberId(), orgId)) {
                    continue;
                }
                for (SumPlanParamConfigInfo child : info.getAllChildren()) {
                    (child.isSumAuditNode() ? sumOrgs : planOrgs).add(child.getOrgMemberId());
                }
            }
        }
        Long periodId = sumPlan.getLong("reportperiod.id");
        // Plan reports are limited to the REPORTPLAN type, while summaries have no type filter;
        // both queries use the sum plan's period and are sorted by id.
        List<DynamicObject> plans = QueryServiceHelper.query("fpm_report", "id,reportorg.id,planstatus", new QFilter("reportorg", "in", planOrgs)
                .and("reportperiod", "=", periodId).and("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber()).toArray(), "id");
        List<DynamicObject> sums = QueryServiceHelper.query("fpm_reportplansum", "id,reportorg.id,planstatus", new QFilter("reportorg", "in", sumOrgs)
                .and("reportperiod", "=", periodId).toArray(), "id");
        // Each bill falls into exactly one of the reported or unreported lists.
        List<Long> reportedPlans = ids(plans, true);
        List<Long> unreportedPlans = ids(plans, false);
        List<Long> reportedSums = ids(sums, true);
        List<Long> unreportedSums = ids(sums, false);
        // An org that needs a summary counts as lacking one only when no summary of the period
        // exists for it, whatever that summary's status is; for example, sumOrgs {A, B, C} with a
        // summary for A only gives 2.
        Set<Long> orgsWithSum = sums.stream().map(dy -> dy.getLong("reportorg.id")).collect(Collectors.toSet());
        SumPlanRecordCount count = new SumPlanRecordCount();
        count.setNoSumPlanOrgCnt((int) sumOrgs.stream().filter(org -> !orgsWithSum.contains(org)).count());
        count.setNoReportPlanBillCnt(unreportedPlans.size());
        count.setNoReportPlanBillIds(join(unreportedPlans));
        count.setNoReportLLSumBillCnt(unreportedSums.size());
        count.setNoReportLLSumBillIds(join(unreportedSums));
        count.setReportPlanBillCnt(reportedPlans.size());
        count.setReportPlanBillIds(join(reportedPlans));
        count.setReportLLSumBillCnt(reportedSums.size());
        count.setReportLLSumBillIds(join(reportedSums));
        // The totals below mix both kinds: reported is reported plans plus reported summaries, and
        // subPlanNum and subSumPlanNum are the raw row counts.
        count.setSubPlanNum(plans.size());
        count.setSubSumPlanNum(sums.size());
        count.setReportedPlanNum(reportedPlans.size() + reportedSums.size());
        count.setUnReportedPlanNum(unreportedPlans.size() + unreportedSums.size());
        view.refreshCnt(count);
    }

    /**
     * Keeps the ids of bills whose reported-or-effective test equals the flag, in query order (by
     * id).
     */
    private static List<Long> ids(List<DynamicObject> bills, boolean reported) {
        return bills.stream().filter(dy -> ReportPlanStatusEnum.isReportOrEffective(dy.getString("planstatus")) == reported)
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Joins ids with commas and no spaces.
     */
    private static String join(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    @Override
    public void interiorOffset(Long sumPlanId) {
        // A missing bill, an empty originalreportids, or a missing first report all lead to the
        // same error message.
        DynamicObject sumPlan = sumPlanId == null ? null : BusinessDataServiceHelper.loadSingle(sumPlanId, "fpm_reportplansum");
        String reportIds = sumPlan == null ? null : sumPlan.getString("originalreportids");
        DynamicObject report = reportIds == null || reportIds.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingle(Long.valueOf(reportIds.split(",")[0].trim()), ReportRepository.REPORT);
        if (report == null) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("汇总编制单据的汇总报表不存在。", "SumPlanManageServiceImpl_1", "tmc-fpm-business")));
            return;
        }
        Long systemId = sumPlan.getLong("bodysys.id");
        // The org tree starts at the bill's reportorg within the bill's bodysys system.
        Set<Long> treeOrgIds = treeOrgs(systemId, sumPlan.getLong("reportorg.id"));
        Set<Long> internalCompanies = new HashSet<>();
        // A company member of the system is internal when its relcaporg is one of the tree's
        // source orgs.
        for (DynamicObject company : QueryServiceHelper.query("fpm_member", "id,relcaporg", new QFilter("bodysystem", "=", systemId)
                .and("dimtype", "=", "Company").toArray())) {
            if (treeOrgIds.contains(company.getLong("relcaporg"))) {
                internalCompanies.add(company.getLong("id"));
            }
        }
        List<DynamicObject> records = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        // Every data row is rewritten: internal rows get offsetamt equal to planamt and all others
        // get zero, so a rerun clears the offsets of rows that are no longer internal.
        for (DynamicObject row : report.getDynamicObjectCollection(ReportRepository.DATA_ENTRY)) {
            BigDecimal offset = internalCompanies.contains(row.getLong("companymem")) ? row.getBigDecimal("planamt") : BigDecimal.ZERO;
            row.set("offsetamt", offset);
            // Rows with a zero offset, including internal rows whose planamt is zero, get no
            // record and add nothing to the total.
            if (offset.signum() != 0) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fpm_innercancelrecord");
                record.set("sumplanrecordid", sumPlan);
                record.set("systemid", sumPlan.get("bodysys"));
                record.set("orgid", row.getLong("orgmem"));
                record.set("currency", row.getLong("currencymem"));
                record.set("amount", offset);
                records.add(record);
                total = total.add(offset);
            }
        }
        // Earlier records of this bill are deleted one id at a time before the new ones are saved,
        // so repeated offsets replace records instead of piling them up.
        QFilter old = new QFilter("sumplanrecordid", "=", sumPlanId);
        for (Object id : QueryServiceHelper.queryPrimaryKeys("fpm_innercancelrecord", old.toArray(), null, -1)) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("fpm_innercancelrecord", new QFilter("id", "=", id).toArray());
        }
        // The new records, the report with its rewritten rows, and the flagged bill all go into
        // one save call.
        sumPlan.set("offsetornot", true);
        List<DynamicObject> saved = new ArrayList<>(records);
        saved.add(report);
        saved.add(sumPlan);
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        // Only offsetornot is pushed to the view, so the form shows the flag without being
        // reloaded.
        Map<String, Object> fields = new LinkedHashMap<>(1);
        fields.put("offsetornot", true);
        view.refreshFields(fields);
        // The message shows the record count and the total with trailing zeros stripped; for
        // example, 1200.00 shows as 1200 and 0.50 as 0.5.
        view.showSuccessMessage(String.format(ResManager.loadKDString("内部抵消完成，共抵消%1$s笔，金额%2$s。", "SumPlanManageController_0", "tmc-fpm-business"),
                records.size(), total.stripTrailingZeros().toPlainString()));
    }

    /** The org members of the system from the org down (its own included), as their source orgs (sourceid). */
    private static Set<Long> treeOrgs(Long systemId, Long orgId) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("fpm_member", "id,parent,sourceid", new QFilter("bodysystem", "=", systemId)
                .and("dimtype", "=", "Org").toArray());
        // The set starts with the given id and grows in passes over all org members until a pass
        // adds nothing; for example, with A parent of B parent of C, listed as C then B, pass one
        // adds B, pass two adds C, and pass three ends the loop.
        Set<Long> tree = new HashSet<>(Collections.singleton(orgId));
        boolean added = true;
        while (added) {
            added = false;
            for (DynamicObject org : orgs) {
                if (tree.contains(org.getLong("parent")) && tree.add(org.getLong("id"))) {
                    added = true;
                }
            }
        }
        // Only ids found among the org members are kept, each mapped to its sourceid.
        return orgs.stream().filter(org -> tree.contains(org.getLong("id"))).map(org -> org.getLong("sourceid")).collect(Collectors.toSet());
    }

    @Override
    public void release() {
        // After release, getManagerFromCache returns an empty manager until the next load.
        cacheService().clear();
        view.getCache().remove(ReportDataManagerV2.CACHE_KEY);
    }
}
