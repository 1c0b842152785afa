/*
 * Exports a summary-plan sub-report. The controller rebuilds the sub-report book from the query
 * header, reading string values from the given page cache by key, and BookRows turns that book
 * into the sheet map.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;

/**
 * 汇总方案子表导出：按查询条件及子表页面缓存中的维度布局重新计算子表，整张表一个工作表。
 */
public class SumSubReportFormsExportImpl extends AbsReportFormsExportExcel {

    private final AnalysisHeader header;
    private final IFpmPageCacheService cacheService;

    public SumSubReportFormsExportImpl(AnalysisHeader header, IFpmPageCacheService cacheService) {
        this.header = header;
        this.cacheService = cacheService;
    }

    @Override
    protected String getFileName() {
        return ResManager.loadKDString("汇总计划子表", "SumSubReportFormsExportImpl_0", "tmc-fpm-business") + ".xls";
    }

    @Override
    protected Map<String, List<List<Object>>> buildSheets() {
        // The controller receives a key-to-string lookup over the page cache rather than the cache
        // itself.
        return BookRows.of(AnalysisReportManageController.buildSubReportBook(header, key -> cacheService.get(key, String.class)),
                Collections.emptyMap());
    }
}
