/*
 * Exports the synthesis query. The controller recomputes the SYNTHESIS analysis book from the
 * header given at construction, and BookRows turns it into the sheet map, under a fixed localized
 * file name.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;

/**
 * 综合查询结果导出：按查询条件重新计算综合查询表，整张表一个工作表。
 */
public class SynthesisReportFormsExportImpl extends AbsReportFormsExportExcel {

    private final AnalysisHeader header;

    public SynthesisReportFormsExportImpl(AnalysisHeader header) {
        this.header = header;
    }

    @Override
    protected String getFileName() {
        return ResManager.loadKDString("综合查询", "SynthesisReportFormsExportImpl_0", "tmc-fpm-business") + ".xls";
    }

    @Override
    protected Map<String, List<List<Object>>> buildSheets() {
        // The book is rebuilt on each call from the header, not read from the page.
        return BookRows.of(AnalysisReportManageController.buildAnalysisBook(AnalysisReportType.SYNTHESIS, header),
                Collections.emptyMap());
    }
}
