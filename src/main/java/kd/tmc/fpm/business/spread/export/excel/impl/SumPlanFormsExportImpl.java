/*
 * Exports summary plans to one workbook. Each summary bill, queried in bill-number order, is
 * loaded into a temporary page cache with the caller's header and page-dimension members. The book
 * the service leaves in that cache becomes a sheet named by the bill number. Then each analysis
 * template listed for that bill in headerMap is computed into its own sheet named bill number plus
 * template number. Insertion order is kept, so a bill's report sheet is followed by its analysis
 * sheets.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanManageServiceImpl;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 资金计划汇总表导出：每张汇总单据一个工作表（以单据编号命名），为其汇总报表按所给表头及页面维度成员的布局；其后每个统计分析
 * 模板一个工作表（单据编号-模板编号），为按该模板统计的汇总数据。
 */
public class SumPlanFormsExportImpl extends AbsReportFormsExportExcel {

    private final Set<Long> sumPlanIds;
    /**
     * Report headers keyed by summary plan id; a plan with no entry gets a new empty
     * SumPlanHeader.
     */
    private final Map<Long, SumPlanHeader> reportHeaderMap;
    /**
     * Keyed by summary plan id, then by template id, giving the analysis header for that template.
     */
    private final Map<Long, Map<Long, AnalysisHeader>> headerMap;
    /**
     * Keyed by summary plan id; an entry here replaces the page-dimension members in that plan's
     * header.
     */
    private final Map<Long, List<Long>> pageDimMemberIdMap;

    public SumPlanFormsExportImpl(Set<Long> sumPlanIds, Map<Long, SumPlanHeader> reportHeaderMap,
                                  Map<Long, Map<Long, AnalysisHeader>> headerMap, Map<Long, List<Long>> pageDimMemberIdMap) {
        this.sumPlanIds = sumPlanIds;
        this.reportHeaderMap = reportHeaderMap;
        this.headerMap = headerMap;
        this.pageDimMemberIdMap = pageDimMemberIdMap;
    }

    @Override
    protected String getFileName() {
        return ResManager.loadKDString("资金计划汇总表", "SumPlanFormsExportImpl_0", "tmc-fpm-business") + ".xls";
    }

    @Override
    protected Map<String, List<List<Object>>> buildSheets() {
        Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();
        for (DynamicObject sumPlan : QueryServiceHelper.query("fpm_reportplansum", "id,billno,bodysys.id",
                new QFilter("id", "in", sumPlanIds).toArray(), "billno")) {
            Long id = sumPlan.getLong("id");
            // A header taken from the map is changed in place by the next line, so the caller's
            // header object ends up with the new page members.
            SumPlanHeader header = reportHeaderMap.getOrDefault(id, new SumPlanHeader());
            // With no entry in pageDimMemberIdMap, the header's own members are set back
            // unchanged.
            header.setPageDimMemberIds(pageDimMemberIdMap.getOrDefault(id, header.getPageDimMemberIds()));
            FpmPageCacheService cache = new FpmPageCacheService("export-" + UUID.randomUUID());
            try {
                FpmOperateResult<IReportDataManagerV2> result = new SumPlanManageServiceImpl().load(id, sumPlan.getLong("bodysys.id"), header, cache);
                // On a failed load the continue still runs the finally, then jumps to the next
                // bill, so this bill's analysis sheets are skipped as well as its report sheet.
                if (!result.isSuccess()) {
                    continue;
                }
                // The book is read back from the cache under the service's BOOK key, so it must be
                // taken before the finally clears the cache.
                Book book = cache.get(SumPlanManageServiceImpl.BOOK, Book.class);
                sheets.put(sumPlan.getString("billno"), BookRows.of(book, null).values().iterator().next());
            } finally {
                cache.clear();
            }
            // A bill with no analysis templates contributes only its report sheet.
            for (Map.Entry<Long, AnalysisHeader> analysis : headerMap.getOrDefault(id, Collections.emptyMap()).entrySet()) {
                Book book = AnalysisReportManageController.buildSumPlanAnalysisBook(analysis.getKey(), analysis.getValue());
                // A template with no computed book gets no sheet.
                if (book == null) {
                    continue;
                }
                DynamicObject template = QueryServiceHelper.queryOne("fpm_template", "number", new QFilter("id", "=", analysis.getKey()).toArray());
                // One query per template fetches its number; if the template row is gone, the
                // template id is used instead, e.g. bill "SP-001" with missing template 42 gives
                // sheet "SP-001-42".
                String name = sumPlan.getString("billno") + "-" + (template == null ? analysis.getKey() : template.getString("number"));
                sheets.put(name, BookRows.of(book, null).values().iterator().next());
            }
        }
        return sheets;
    }
}
